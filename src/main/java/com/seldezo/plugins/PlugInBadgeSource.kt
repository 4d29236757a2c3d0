package com.seldezo.plugins

import g.a.a.b.y

interface PlugInBadgeSource
{
    // Emits the badge count as an Int each time.
    fun observeBadgeCount(): y<Int>
}
