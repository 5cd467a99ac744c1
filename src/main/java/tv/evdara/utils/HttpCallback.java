/*
 * Two-method callback; AsyncPause calls callBack with an empty string and false.
 */
package tv.evdara.utils;

public interface HttpCallback 
{
        void callBack(String data, boolean bRes);
        void Prepare();
}
