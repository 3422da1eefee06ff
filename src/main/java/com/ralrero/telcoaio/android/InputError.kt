/*
 * Exception carrying a string resource id, which LanAction shows as the error text.
 */
package com.ralrero.telcoaio.android

class InputError(val resource: Int) : Exception()
