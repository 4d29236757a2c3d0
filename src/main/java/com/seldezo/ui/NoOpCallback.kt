/*
 * Implements the PttRemote stub without overriding any method.
 */
package com.seldezo.ui

import app.ptt.PttRemote

class NoOpCallback : PttRemote.Stub()
