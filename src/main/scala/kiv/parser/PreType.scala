/*
 * Builds and matches three shapes of PreTyAp: polymorphic sorts over type variables, function
 * types and tuple types. Each apply fixes the constructor and its arity, and the matching unapply
 * recognises that shape or returns None.
 */
package kiv.parser

import kiv.util.Typeerror
import kiv.signature.GlobalSig
import PreType._

object PrePolySort {
  def apply(symloc : SymbolAndLocation, pretyovlist: List[PreTyOv]) : PreType =
    new PreTyAp(PreTyCo(symloc, pretyovlist.length), pretyovlist)

  def apply(sym : Symbol, pretyovlist: List[PreTyOv]) : PreType =
    new PreTyAp(PreTyCo(sym, pretyovlist.length), pretyovlist)

  /**
   * Matches only when every argument is a PreTyOv and the constructor's arity equals the argument
   * count, which is what makes the cast below hold.
   */
  def unapply(ty : PreType) : Option[(SymbolAndLocation, List[PreTyOv])] = 
    ty match {
      case pret: PreTyAp => val PreTyAp(pretyco, pretypelist) = pret
      if (! pretypelist.forall(x => x.pretyovp) ||
          pretyco.pretycoarity != pretypelist.length) None
      else Some((pretyco.pretycosymloc, pretypelist.asInstanceOf[List[PreTyOv]]))
      case _ => None
    }
}

object PreFuntype {
  def apply(pretypelist: List[PreType], pretype: PreType) : PreType =
  if(pretypelist.isEmpty) throw Typeerror(List("PreFuntype called with empty pretypelist")) 
  else PreTyAp(PreFunTyCo, pretypelist :+ pretype)

  def unapply(prety: PreType) : Option[(List[PreType], PreType)] =
    prety match {
      case pret: PreTyAp => val PreTyAp(co, pretypelist) = pret
      // The last argument is the result type and the rest are parameters, so arguments (A, B, C)
      // split into [A, B] and C.
      if(PreFunTyCo == co) Some(pretypelist.init, pretypelist.last)
      else None
      case _ => None
    }
}

object PreTupletype {
   def apply(pretypelist: List[PreType]) : PreType = 
     if(pretypelist.length>1) PreTyAp(mkpretuptyco(pretypelist.length), pretypelist)
     else throw Typeerror(List("Raw constructor PreTupletype should be called with more than one argument"))

  def unapply(prety: PreType) : Option[List[PreType]] = 
    prety match {
      case pret:PreTyAp => pret.pretyco match {
      // Matches on the tuple symbol alone, ignoring location and arity.
      case PreTyCo(SymbolAndLocation(GlobalSig.tuptycosym, _), _) =>
	Some(pret.pretypeargs)
      case _ => None
    }
      case _ => None
    }
}
