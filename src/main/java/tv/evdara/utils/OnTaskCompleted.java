/*
 * Single no-argument callback for signalling that a task has finished.
 */
package tv.evdara.utils;

public interface OnTaskCompleted 
{
    void onTaskCompleted();
}
