package com.seldezo.ui.fontscale

/** The application applies the font scale through this name. */
typealias FontScaleHelper = FontScale
