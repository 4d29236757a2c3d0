package com.rennotia.blueparrottsdk;

/**
* This runable passes error code 11 to all listeners.
*/
class ErrorNotifier implements Runnable {

   /**
    * Keeps only the headset, so a single instance may be reposted.
    */
   ErrorNotifier(BPHeadsetImpl headset) {
       this.headset = headset;
   }

   final BPHeadsetImpl headset;

   @Override
   public void run() {
       // The listener list is read at run time, not at construction.
       for (HeadsetListener l : headset.listeners)
           l.onErrorReceived(11);
   }

}
