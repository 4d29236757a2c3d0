package com.seldezo.plugins

import g.a.a.b.y

interface PlugInStateSource
{
    // State may be of any type, and subscribers see only Any.
    fun observeState(): y<out Any>
}
