/*
 * Checked exception, visible only within this package, carrying just a message.
 */
package tv.evdara.tv;

class ChannelNotFoundException extends Exception {

      public ChannelNotFoundException(String str){
              super (str);
      }

}
