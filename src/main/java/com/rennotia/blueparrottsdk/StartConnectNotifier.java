/*
 * Runnable that reports code 1 through onErrorReceived to each listener on the headset.
 */
package com.rennotia.blueparrottsdk;

class StartConnectNotifier implements Runnable {

   StartConnectNotifier(BPHeadsetImpl headset) {
       this.headset = headset;
   }

   final BPHeadsetImpl headset;

   @Override
   public void run() {
       for (HeadsetListener l : headset.listeners)
           l.onErrorReceived(1);
   }

}
