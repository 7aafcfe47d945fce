package kiv.signature

import scala.collection.mutable

import kiv.expr._
import kiv.prog.Proc
import kiv.spec.{Morphism, MorphismConstrs, Opren, Procren, Symren}
import kiv.util.KivType

/**
 * A signature table: the entries (sorts, operations, procedures, variables, metavariables) under
 * their symbol. Several entries may share a symbol (overloading); each entry is held once.
 * The table is mutable: Currentsig.cursig_adjoin adds entries.
 */
class Currentsig extends KivType {
  private val table = mutable.LinkedHashMap[Symbol, List[Any]]()

  /** The entries with the symbol, in the order they were added. */
  def entries(sym: Symbol): List[Any] = table.synchronized { table.getOrElse(sym, Nil) }

  def symbols: List[Symbol] = table.synchronized { table.keys.toList }

  /** All entries, grouped by symbol. */
  def allentries: List[Any] = table.synchronized { table.values.toList.flatten }

  def contains(entry: Any): Boolean = entries(GlobalSig.entry_symbol(entry)).contains(entry)

  private[signature] def adjoin(sym: Symbol, entry: Any): Unit = table.synchronized {
    val old = table.getOrElse(sym, Nil)
    if (!old.contains(entry)) table(sym) = old :+ entry
  }

  def sortlist: List[TyCo] = allentries.collect { case so: TyCo => so }
  def oplist: List[Op] = allentries.collect { case op: Op => op }
  def totaloplist: List[Op] = oplist.filter(_.totalopp)
  def partialoplist: List[Op] = oplist.filter(_.partialopp)
  def proclist: List[Proc] = allentries.collect { case p: Proc => p }
  def xovlist: List[Xov] = allentries.collect { case x: Xov => x }
  def mvlist: List[MVentry] = allentries.collect { case mv: MVentry => mv }

  /** The signature of the entries (metavariables are left out). */
  def toSig: Signature = Signature(sortlist, totaloplist, proclist, xovlist, partialoplist)

  /** A new table with the entries of this one. */
  def copy: Currentsig = {
    val csig = new Currentsig
    for ((sym, es) <- table.synchronized { table.toList }; e <- es) csig.adjoin(sym, e)
    csig
  }

  /** A new table with the entries of this table and of csig2. */
  def cursig_union(csig2: Currentsig): Currentsig = {
    val csig = copy
    for (sym <- csig2.symbols; e <- csig2.entries(sym)) csig.adjoin(sym, e)
    csig
  }

  /**
   * Whether this table (the signature of an object) is contained in csig (predefined entries and
   * variables whose prefix variable is in csig count as contained). If it is not, entries
   * missing from csig may be matched by entries of csig with the same symbol and type that differ
   * only in their priority or domain (operations) or in their procedure type's modes (procedures);
   * the morphism that renames them is then returned. The result is (false, None) when some entry
   * has no counterpart.
   */
  def objcsig_over_csigp_morph(csig: Currentsig): (Boolean, Option[Morphism]) = {
    val missing = allentries.filterNot(e => CurrentsigFct.entry_in_csigp(e, csig))
    if (missing.isEmpty) (true, None)
    else {
      val rens: List[Option[Symren]] = missing.map {
        case op: Op =>
          csig.entries(op.opsym).collectFirst { case op2: Op if op2.typ == op.typ => op2 }
            .map(op2 => Opren(op, op2, ""))
        case p: Proc =>
          csig.entries(p.procsym).collectFirst {
            case p2: Proc if p2.proctype.allparamtypes == p.proctype.allparamtypes && p2.resulttype == p.resulttype => p2
          }.map(p2 => Procren(p, p2, ""))
        case _ => None
      }
      if (rens.forall(_.nonEmpty)) (true, Some(MorphismConstrs.mkmorphism(rens.flatten)))
      else (false, None)
    }
  }

  override def toString: String =
    symbols.map(sym => sym.name + ": " + entries(sym).mkString(", ")).mkString("Currentsig(", "; ", ")")
}

object Currentsig {
  /** A new table without entries. */
  def empty_currentsig: Currentsig = new Currentsig

  /** Adds entry under sym to the table sht, unless it is there already. */
  def cursig_adjoin(sym: Symbol, entry: Any, sht: Currentsig): Unit = sht.adjoin(sym, entry)

  /** A new table with the entries of both tables. */
  def cursig_union(csig1: Currentsig, csig2: Currentsig): Currentsig = csig1.cursig_union(csig2)
}
