/*
 * Maps types to their polymorphic form for the element name elemna. Nullary sorts are replaced
 * case by case. Element, data and object sorts become type variables, while heap, ref, store and
 * pair-like sorts become their parameterized versions. Sorts listed in the container tables become
 * containers over type variables, and unknown nullary sorts stay as they are. Function types and
 * type applications recurse into their arguments, and cell is passed on as the element name only
 * below a heap.
 */
package kiv.proofreuse

import kiv.expr._
import kiv.signature._
import kiv.util._
import kiv.util.ScalaExtensions._
import MakePolymorphic._

/* Conversion of types into polymorphic types. */

trait MakePolymorphicType {

self: Type =>

def make_polymorphic : Type =             {
    // Uses the shared global elemname.
    make_polymorphic(elemname)
  }

  /* true if the type is or contains a heap type */
  def heaptypep:Boolean = this match {
    case TyOv(_) =>  false
    case TyAp(TyCo(Symbol(na),_), tyargs) =>
      na == "heap" || na == "heap-aux" || tyargs.exists(_.heaptypep)
  }

  def make_polymorphic(elemna0:String):Type =
    // With cell as the element name, a type containing no heap converts as if fully polymorphic;
    // for example, the sort elem alone gives a instead of cell(a).
    if(elemna0 == "cell" && !heaptypep) mk_polymorphic("") else mk_polymorphic(elemna0)

  def mk_polymorphic(elemna:String):Type = {
    // elemtype is what the element sort becomes. It is node(a) or cell(a) only when this type is a
    // heap application, a type variable for the empty name and for the state and action names, and
    // a concrete nullary sort for any other name.
    val elemtype = elemna match {
	case "" => GlobalSig.typevara
	case "node" =>
          if(tyapp && tyco.tycosym.name == "heap")
            nodeof(GlobalSig.typevara) else GlobalSig.typevara
	case "cell" => if(tyapp && tyco.tycosym.name == "heap")
            cellof(GlobalSig.typevara) else GlobalSig.typevara
	case "cstate" => typevarcs
	case "astate" => typevaras
	case "state" => MakePolymorphic.typevars
	case "action" => GlobalSig.typevara
	case "raction" => GlobalSig.typevara
	case elemna => Type.mktyap(Type.mkrawtyco(Symbol(elemna), 0), Nil)  /* Concrete! */
    }

    this match {
      case Funtype(tylist, ty) => Type.mkfuntype(tylist.map(_.mk_polymorphic(elemna)), ty.mk_polymorphic(elemna))
      case TyOv(_) => this
      // Vectors become arrays and graphs stay graphs, with nocell applied to the element name for
      // their argument.
      case TyAp(TyCo(Symbol("vector"),1), tyarg::Nil) => arrayof(tyarg.mk_polymorphic(nocell(elemna)))
      case TyAp(TyCo(Symbol("graph"),1), tyarg::Nil) => graphof(tyarg.mk_polymorphic(nocell(elemna)))
      case TyAp(TyCo(Symbol(tyconame),0), Nil) =>  tyconame match
	{
	  case "streamstream" => if(elemna == "") streamof(streamof(elemtype)) else streamof(streamof(GlobalSig.typevara))
	  case "streamlist" =>
            if(elemna == "") listof(elemtype)
            else listof(streamof(elemtype))
	  case "store" =>  storeof(elemtype,GlobalSig.typevarb)
	  case "pair" =>  pairof(GlobalSig.typevara,GlobalSig.typevarb)
	  case "objaux" =>  pairof(GlobalSig.typevara,GlobalSig.typevarb)
	  // elem becomes cell(a) under the cell name, because elemtype there is only a outside a heap.
	  case "elem" => if(elemna == "cell") cellof(GlobalSig.typevara) else elemtype
	  case "data" => GlobalSig.typevarb
	  case "tree" =>  treeof(GlobalSig.typevara)
	  case "address" =>  adrtype
	  case "cell" =>
            // A single nullary cell sort in the current signature is kept as that sort; otherwise
            // cell becomes cell(a).
            if(withcurrentsig){
              val cursos = GlobalSig.current_sig_entries('cell).filterType[TyCo]
              if(cursos.length == 1 && cursos.head.tycoarity == 0) 
                mkty0("cell")
              else cellof(GlobalSig.typevara)
            }else
              cellof(GlobalSig.typevara)
	  case "heap" => val type2 = if(elemna == "node") nodeof(GlobalSig.typevara) else if(elemna == "cell") cellof(GlobalSig.typevara) else GlobalSig.typevara
                     heapof(type2)
	  // ref becomes ref(hnode) unless the element name is node or cell.
	  case "ref" => val type2 = if(elemna == "node") nodeof(GlobalSig.typevara) else if(elemna == "cell") cellof(GlobalSig.typevara) else mkty0("hnode")
                     refof(type2)
	  // heap-aux becomes a heap of pairs whose first component follows the element name and whose
	  // second component is b.
	  case "heap-aux" => val type2 = if(elemna == "cell") pairof(cellof(GlobalSig.typevara),GlobalSig.typevarb) else if(elemna == "node") pairof(nodeof(GlobalSig.typevara),GlobalSig.typevarb) else pairof(GlobalSig.typevara,GlobalSig.typevarb)
	  heapof(type2)
	  case "obj" =>  GlobalSig.typevara
	  case "aux" =>  GlobalSig.typevarb
	  case "pcstate" =>  pairof(typevarcs,MakePolymorphic.typevars)
	  case "pastate" =>  pairof(typevaras,MakePolymorphic.typevars)
	  /* Containers of element type */
	  case t if containerofelemtype.contains(t) =>  mkty1(t,elemtype)
	  case _ =>
	    // Remaining names are looked up in the one-, two- and three-argument container tables in
	    // that order; a name found in none of them stays unchanged.
	    container1types.find(_._1 == tyconame) match
	    {
	      case Some((_, container, elemty)) => mkty1(container, elemty)
	      case None =>
		container2types.find(_._1 == tyconame) match
		{
		  case Some((_, container, elemty1, elemty2)) => mkty2(container,elemty1,elemty2)
		  case None =>
		    container3types.find(_._1 == tyconame) match
		    {
		      case Some((_, container, elemty1, elemty2,elemty3)) => mkty3(container,elemty1,elemty2,elemty3)
		      case None => this
		    }
		}
	    }
	}
      // adrheap over bintree becomes a store from addresses, adrheap over fnode becomes a heap,
      // and any other argument raises a Typeerror.
      case TyAp(TyCo(Symbol("adrheap"),1), tyarg::Nil) =>
            if(tyarg.tyapp && tyarg.tyco.tycosym.name == "bintree")
              storeof(adrtype,tyarg)
            else if(tyarg.tyapp && tyarg.tyco.tycosym.name == "fnode")
              heapof(tyarg)
            else
              throw Typeerror("Illegal type "+tyarg+" found in make_polymorphic")
      case TyAp(tyco,rhos) =>
        // Only the arguments of a heap application keep cell as the element name; elsewhere nocell
        // is applied.
        if(tyco.tycosym.name == "heap")
          Type.mktyap(tyco,rhos.map(_.mk_polymorphic(elemna)))
        else Type.mktyap(tyco,rhos.map(_.mk_polymorphic(nocell(elemna))))
    }
  }
}
// MakePolymorphicType
