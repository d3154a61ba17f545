/*
 * A marker interface with no methods; EasylinkBroadcastReceiver holds one as pendingTask.
 */
package com.bravevan.library.smartlinkver2;

public interface LinkTask {

}
