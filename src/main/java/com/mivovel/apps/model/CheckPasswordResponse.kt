/*
 * Reply with a single valid flag alongside the ResponseCode base fields.
 */
package com.mivovel.apps.model

class CheckPasswordResponse(
    var valid: Boolean
) : ResponseCode()
