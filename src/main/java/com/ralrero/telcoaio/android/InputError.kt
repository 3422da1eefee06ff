/*
 * Exception carrying a string resource id, which LanAction and the tool models show as the error text.
 */
package com.ralrero.telcoaio.android

class InputError(val resource: Int) : Exception()
