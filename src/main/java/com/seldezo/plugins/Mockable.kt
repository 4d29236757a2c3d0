package com.seldezo.plugins

/**
 * Marks a class or interface that tests replace with a mock.
 */
@Target(AnnotationTarget.CLASS)
annotation class Mockable
