/*
 * Converts a raw operation into the matching operation of the polymorphic setting for the element
 * name elemna. It follows the same steps as the InstOp case of the expression conversion. First,
 * hd/tl renaming and heapauxmap renaming are applied. Next, pair-like constructors and selectors
 * become tuple operations, with pcstate and pastate also covered. Finally, when withcurrentsig is
 * set, the converted declared type is looked up in the current signature.
 */
package kiv.proofreuse

import kiv.expr._
import kiv.signature._
import kiv.util._
import kiv.util.ScalaExtensions._
import MakePolymorphic._

/* Conversion of operations into polymorphic operations. */

trait MakePolymorphicNumOp {

self: NumOp =>

  def make_polymorphic(elemna:String):NumOp =  {
    // Numerals are kept; every other NumOp is taken apart as an Op.
    if(numeralp) this else {
      val Op(sym01,ty1,prio01,optdom1) = this.asInstanceOf[Op]
      val pty = ty1.make_polymorphic(elemna)
  
      val (sym,prio) =       sym01 match {
        case 'hd if(ty1.funtypep &&
          ty1.typelist.head.tyco.tycosym.name == "reflist" && prio01 == -1) => (Symbol(".head"),1)
        case 'tl if(ty1.funtypep &&
          ty1.typelist.head.tyco.tycosym.name == "reflist" && prio01 == -1) => (Symbol(".tail"),1)        
        case nonhtsel => (heapauxmap.getOrElse(sym01, sym01), prio01)
      }

      val elemtype = Type.mktyap(Type.mkrawtyco(Symbol(elemname), 0), Nil)

      /* tuple constructors and selectors of the pair-like sorts become generic tuple operations */
      if(sym == Symbol("×") && ty1.funtypep && ty1.typ.tyco.tycosym.name == "pair") GlobalSig.mktupconstr(2)
      else if(sym == Symbol("××") && ty1.funtypep && ty1.typ.tyco.tycosym.name == "objaux") GlobalSig.mktupconstr(2)
      else if(sym == Symbol("×c") && ty1.funtypep && ty1.typ.tyco.tycosym.name == "pcstate") GlobalSig.mktupconstr(2)
      else if(sym == Symbol("×a") && ty1.funtypep && ty1.typ.tyco.tycosym.name == "pastate") GlobalSig.mktupconstr(2)
      else if(sym == Symbol(".1") && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "pair") GlobalSig.mktupsel(1,2)
      else if(sym == Symbol(".obj") && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "objaux") GlobalSig.mktupsel(1,2)
      else if(sym == Symbol(".st") && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "pcstate") GlobalSig.mktupsel(1,2)
      else if(sym == Symbol(".st") && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "pastate") GlobalSig.mktupsel(1,2)
      else if(sym == Symbol(".2") && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "pair") GlobalSig.mktupsel(2,2)
      else if(sym == Symbol(".aux") && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "objaux") GlobalSig.mktupsel(2,2)
      else if(sym == Symbol(".cs") && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "pcstate") GlobalSig.mktupsel(2,2)
      else if(sym == Symbol(".as") && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "pastate") GlobalSig.mktupsel(2,2)
      else if(!withcurrentsig)
        // Without the current signature, the operation is rebuilt under the possibly renamed
        // symbol, with converted type and domain.
        OpXovConstrs.mkcachedop(sym, ty1.make_polymorphic(elemna), prio, optdom1.map(_.mk_polymorphic(elemna)) )
      else {
// Look in current signature whether an operation with sym and a matching type is declared.
          val curops = GlobalSig.current_sig_entries(sym).filterType[Op]
          // Candidates are looked up under the renamed symbol and matched against the converted
          // declared type pty. Tuple operations need no special case here because the branches
          // above have already handled them.
          val correctops = curops.filter(op =>
              op.typ.typematch(pty).nonEmpty)
          if(correctops.nonEmpty){
            // When several declarations fit, the first one wins and the rest are reported on
            // stderr.
            if(correctops.tail.nonEmpty) { 
              System.err.println("Several possibilities to"+
                                 "adjust "+sym.name + " : "+ty1)
              correctops.foreach(correctop => System.err.println(" "+correctop.opsym.name + " : "+correctop.typ))
            }
            correctops.head
          } else {
            // An empty element name makes a failed lookup abort, so the caller can retry with a
            // concrete name.
            if(elemna == "") 
              Basicfuns.fail
            System.err.println("Could not adjust "+sym.name + " : "+ty1)
              /* Assume here we had a stream of streams and the outer stream
        got replaced by elemna. Try stream of streams.*/
            val streamraw = if(elemna == "" || ty1.sorts_of_type.map(_.tycosym.name).contains("streamstream")) "" else elemna
            OpXovConstrs.mkcachedop(sym, ty1.make_polymorphic(streamraw), prio, optdom1.map(_.mk_polymorphic(streamraw)))
          }
      }
    }

  }
}
// MakePolymorphicNumOp
