/*
 * Holds the extra information attached to a lemma base as a closed family of four cases: none, a
 * Specheuinfo record of three slot lists plus an Int, or a list of such values. Callers test the
 * kind with the boolean predicates before reading slots, because every slot accessor throws
 * Typeerror on a case that does not override it. get_specheuinfo_extralemmabase and
 * merge_extralemmabase both pick the first Specheuinfo from a value, falling back to an empty one.
 * A merge always yields a one-element Extralemmabaselist.
 */
package kiv.lemmabase

import kiv.expr.{NumOp, Op}
import kiv.util.{KivType, Primitive, Typeerror}
import kiv.spec.{MorphismFctExtralemmabase, SpecsFctExtralemmabase}
import Primitive._

object Extralemmabase
{def empty_specheuinfo: Extralemmabase = Specheuinfo(List(), List(), List(), 0)}

sealed abstract class Extralemmabase extends KivType with MorphismFctExtralemmabase with SpecsFctExtralemmabase
{def extralemmabasep = true; def noextralemmabasep = false; def specheuinfop = false;
 def extralemmabaselistp = false;
 def prdslot: List[Op] = throw Typeerror(List(simpleClassName+".prdslot undefined"))
 def sizeslot: List[Op] = throw Typeerror(List(simpleClassName+".sizeslot undefined"))
 def constrslot: List[NumOp] = throw Typeerror(List(simpleClassName+".constrslot undefined"))
 def donotuse: Int = throw Typeerror(List(simpleClassName+".donotuse undefined"))
 def extralemmabaselist: List[Extralemmabase] =
  throw Typeerror(List(simpleClassName+".extralemmabaselist undefined"))

 /**
  * Returns this for a Specheuinfo, the first Specheuinfo entry for a list, and the empty record
  * otherwise.
  */
 def get_specheuinfo_extralemmabase: Extralemmabase =
  (if (specheuinfop) this
   else if (extralemmabaselistp)
    extralemmabaselist.find(eb => eb.specheuinfop).getOrElse(Extralemmabase.empty_specheuinfo)
   else Extralemmabase.empty_specheuinfo)

 /*extralemmabase X extralemmabase --> extralemmabase
   merges the Specheuinfo entries of both into a new Extralemmabaselist*/
 def merge_extralemmabase(xnew: Extralemmabase): Extralemmabase = 
  {val newli = if (xnew.extralemmabaselistp) xnew.extralemmabaselist
               else (if (xnew.noextralemmabasep) List() else List(xnew))
   // Turns each side into a list: Noextralemmabase becomes empty, and any other non-list becomes a
   // single entry.
   val oldli = if (extralemmabaselistp) extralemmabaselist
               else (if (noextralemmabasep) List() else List(this))
   val newspecheu = newli.find(eb => eb.specheuinfop).getOrElse(Extralemmabase.empty_specheuinfo)
   val oldspecheu = oldli.find(eb => eb.specheuinfop).getOrElse(Extralemmabase.empty_specheuinfo)
   // Slots are combined with detunion_eq, old before new, but donotuse comes from the old side
   // only (old 2, new 5 gives 2).
   val mergespecheu = Specheuinfo(detunion_eq(oldspecheu.prdslot,newspecheu.prdslot),
                                  detunion_eq(oldspecheu.sizeslot,newspecheu.sizeslot),
                                  detunion_eq(oldspecheu.constrslot,newspecheu.constrslot),
                                  oldspecheu.donotuse)
   //alle anderen Informationen werden nicht uebernommen
   Extralemmabaselist(List(mergespecheu)) 
  }
}

case object Noextralemmabase extends Extralemmabase
{override def noextralemmabasep = true
 def Noextralemmabase: Extralemmabase = this}

case class Specheuinfo(override val prdslot: List[Op],
                       override val sizeslot: List[Op],
                       override val constrslot: List[NumOp],
                       override val donotuse: Int) extends Extralemmabase
{override def specheuinfop = true}

/**
 * Only top-level entries are searched for a Specheuinfo; nested lists are not flattened.
 */
case class Extralemmabaselist(override val extralemmabaselist: List[Extralemmabase]) extends Extralemmabase
{override def extralemmabaselistp = true}
