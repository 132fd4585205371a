package com.evbevik.utils

/**
 * Top-level form of [CoconutUtils.lnum_to_snum] for Kotlin callers in this package.
 */
fun lnum_to_snum(lnum: Long): String {
    return CoconutUtils.lnum_to_snum(lnum)
}
