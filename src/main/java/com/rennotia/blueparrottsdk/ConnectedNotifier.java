package com.rennotia.blueparrottsdk;

/**
* This runable passes code 2 to all listeners.
*/
class ConnectedNotifier implements Runnable {

   /**
    * Keeps only the headset, so a single instance may be reposted.
    */
   ConnectedNotifier(BPHeadsetImpl headset) {
       this.headset = headset;
   }

   final BPHeadsetImpl headset;

   @Override
   public void run() {
       // Listeners added after posting still receive code 2.
       for (HeadsetListener l : headset.listeners)
           l.onErrorReceived(2);
    }

}
