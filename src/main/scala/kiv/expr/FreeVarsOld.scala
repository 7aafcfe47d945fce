/*
 * Declares the object FreeVarsOld, which has no members.
 */
package kiv.expr

object FreeVarsOld
