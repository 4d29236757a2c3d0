/*
 * Callbacks ActivityTransitionTimer invokes after a delayed pause and a later resume.
 */
package com.seldezo.ui;

interface ActivityTransitionListener {
   void onActive();

   void onInactive();
}
