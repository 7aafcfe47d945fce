package kiv.proofreuse

import kiv.expr._
import kiv.proof._
import kiv.printer._
import kiv.signature._
import kiv.util._

import MakePolymorphic._

/* Conversion of sequents into polymorphic sequents. */

trait MakePolymorphicSeq {
  
  self: Seq =>

  /**
   * refargtype is set to a for this conversion and the old value is restored afterwards.
   */
  def make_polymorphic_norefpair:Seq = {
    val ra = refargtype
    refargtype = GlobalSig.typevara
    try make_polymorphic
    finally refargtype = ra
  }
  /* Converts a sequent into a polymorphic sequent.  */
  def make_polymorphic:Seq = {
    // With topspecpoly the fully polymorphic conversion is tried first. The result always goes
    // through polycheck_seq, which throws on a type clash.
    val res = make_polymorphic(if(topspecpoly) "" else elemname)._1
    res.polycheck_seq
    res
  }

  /* With an empty element name, first a fully polymorphic conversion is tried,
     then one with the element name. */
  def make_polymorphic(elemna:String): (Seq, String) = 
	if ( elemna != "" ) 
          (new Seq(ant.map(_.mk_polymorphic(elemna)),suc.map(_.mk_polymorphic(elemna))),elemna) 
        else 
        {  
          // If the global element name is empty, "elem" is used. The returned string tells which
          // variant succeeded.
          val elemnamex = if(elemname == "") "elem" else elemname 
          Basicfuns.orl((new Seq(ant.map(_.mk_polymorphic("")),suc.map(_.mk_polymorphic(""))),""),
            (new Seq(ant.map(_.mk_polymorphic(elemnamex)),suc.map(_.mk_polymorphic(elemnamex))),elemnamex ))
        }

  /* Fails if a variable symbol is used with several types or a formula is illtyped. */
  def polycheck_seq = {val res:Seq = this
  (res.ant:::res.suc).foreach(x => {
    // A variable symbol used with two types, e.g. x : list(a) and x : list(elem), raises Typeerror
    // listing each symbol with its types.
    val vs = res.vars
    val vsyms = vs.map(_.xovsym)
    val dupvsyms = Primitive.get_duplicates_eq(vsyms)
    if(dupvsyms.nonEmpty) {
      val duptys = dupvsyms.map(sym => (sym, vs.filter(_.xovsym == sym).map(_.typ)))
      val msg = Prettyprint.xformat("~{~A~%~}",
                                    duptys.map(symtys => Prettyprint.xformat("~A is used with types ~{~A~^, ~}", symtys._1, symtys._2)))
      throw Typeerror(msg :: Nil)
    }
    x.check_types
  })
  }
}
// MakePolymorphicSeq
