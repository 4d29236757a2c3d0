package com.seldezo.platform

enum class HeadsetMode {
    IMMEDIATE {
        override fun toString(): String {
            return "immediate"
        }
    },
    ONDEMAND {
        override fun toString(): String {
            return "on demand"
        }
    },
    HQ {
        override fun toString(): String {
            return "high qiality"
        }
    }
}
