/*
 * Accumulates procedures, procedure symbols and calls in three buffers, each held in a
 * KIVDynamicVariable. The add methods append only values not already present, and the getters
 * return the buffers as lists in insertion order.
 */
package kiv.prog

import kiv.util._

object Calledprocs {
  private val cprocsyms = new KIVDynamicVariable[scala.collection.mutable.ListBuffer[Symbol]](new scala.collection.mutable.ListBuffer())
  private val cprocs = new KIVDynamicVariable[scala.collection.mutable.ListBuffer[Proc]](new scala.collection.mutable.ListBuffer())
  private val ccalls = new KIVDynamicVariable[scala.collection.mutable.ListBuffer[Call]](new scala.collection.mutable.ListBuffer())

  /**
   * Clears procedures and symbols but leaves calls; resetcalls clears those separately.
   */
  def reset() {
    cprocs.value.clear
    cprocsyms.value.clear
  }

  def resetcalls() {
    ccalls.value.clear
  }

  def addproc(proc: Proc) {
    // The linear contains check keeps the buffer free of duplicates, so adding the same proc twice
    // leaves one entry.
    if (cprocs.value contains proc) return
    else cprocs.value += proc
  }

  def addcall(call: Call) {
    if (ccalls.value contains call) return
    else ccalls.value += call
  }

  def addprocsym(procsym: Symbol) {
    if (cprocsyms.value contains procsym) return
    else cprocsyms.value += procsym
  }

  def getcalled = (cprocs.value.toList, cprocsyms.value.toList)

  def getcalls = ccalls.value.toList
}
