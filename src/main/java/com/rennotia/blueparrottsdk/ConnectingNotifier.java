package com.rennotia.blueparrottsdk;

/**
* This runable passes code 2 to all listeners.
*/
class ConnectingNotifier implements Runnable {

   /**
    * Holds only the final headset reference, so one instance can be posted any number of times.
    */
   ConnectingNotifier(BPHeadsetImpl headset) {
       this.headset = headset;
   }

   final BPHeadsetImpl headset;

   @Override
   public void run() {
       // Listeners are read when the runnable runs, not when it is built, so ones added after
       // posting still get code 2.
       for (HeadsetListener l : headset.listeners)
           l.onErrorReceived(2);
   }

}
