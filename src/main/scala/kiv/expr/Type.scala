/*
 * Pattern objects for types. Sorttype builds and matches types with no arguments and rejects
 * constructors of nonzero arity. Funtype and Tupletype take apart function and tuple type
 * applications.
 */
package kiv.expr

import kiv.signature._
import kiv.util.Typeerror

object Sorttype {
  def apply(so:TyCo):Type = if(so.tycoarity==0) Type.mktyap(so,Nil,None) else
  throw Typeerror("Sorttype: "+so.tycosym.name+" is no type constructor with arity 0"::Nil)

  def unapply(ty:Type):Option[TyCo] =
    ty match {
           case TyAp(sc,Nil) if(sc!=null && sc.tycoarity==0) => Some(sc)
           case _ => None
         }
}

object Funtype {
  def unapply(ty:Type) =
    ty match {
      // The last type is the result and the rest are arguments, e.g. [a,b,c] gives ([a,b],c).
      case TyAp(GlobalSig.FunTyCo,tl) => Some((tl.init,tl.last))
      case _ => None
    }
}

object Tupletype {
  def unapply(ty:Type) =
    ty match {
      case TyAp(sc,tl) if(sc!=null && GlobalSig.tuptycosym == sc.tycosym) => Some(tl)
      case _ => None
    }
}
