/*
 * Singleton CrashReductionType case that a CrashReduction can carry as its kind.
 */
package kiv.dataasm

case object CrashAtomic extends CrashReductionType
