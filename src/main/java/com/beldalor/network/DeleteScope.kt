/*
 * Groups delete-scope integer constants under one object; only FOR_ALL, equal to 1, is defined.
 */
package com.beldalor.network

object DeleteScope {
    const val FOR_ALL = 1
}
