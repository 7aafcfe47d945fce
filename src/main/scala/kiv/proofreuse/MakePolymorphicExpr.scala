/*
 * Converts expressions into their polymorphic form for the element name elemna, and checks
 * converted expressions against the current signature. mk_polymorphic recurses over the expression
 * structure, and the real work happens at InstOp. There, a symbol is renamed by the hd/tl rule or
 * through heapauxmap, and pair-like constructors and selectors become generic tuple operations.
 * When withcurrentsig is set, the converted instance type is looked up among the declared
 * operations. make_polymorphic picks the element name from the shared MakePolymorphic settings,
 * and make_polymorphic_norefpair temporarily changes the shared refargtype. check_types throws
 * check_error for operations missing from the current signature and for ill-typed applications.
 */
package kiv.proofreuse

import kiv.expr._
import kiv.signature._
import kiv.util._
import kiv.util.ScalaExtensions._

import MakePolymorphic._

/* Conversion of expressions into polymorphic expressions. */

trait MakePolymorphicExpr {

  self: Expr =>

  /* Converts with refargtype temporarily set to the type variable a. */
  def make_polymorphic_norefpair:Expr = {
    // refargtype is shared state read during conversion; it is saved here so it can be put back
    // once this conversion is done.
    val ra = refargtype
    refargtype = GlobalSig.typevara
    val res = make_polymorphic
    refargtype = ra
    res
  }

  def make_polymorphic:Expr =
     // For a polymorphic top specification, the fully polymorphic conversion with the empty name
     // is tried first, and orl falls back to the conversion with elemname if it fails.
     if(topspecpoly) 
     Basicfuns.orl(mk_polymorphic(""), mk_polymorphic(elemname))
     else mk_polymorphic(elemname)

  def mk_polymorphic(elemna:String):Expr = this match {
    case iop: InstOp =>
      // Numerals have no sort to adjust and are returned as they are.
      if(iop.numeralp) iop
      else {
        val InstOp(op@Op(sym01, ty1, prio01, optdom1), ity1) = iop
        // The placeholder ADR_DUMMY becomes the constant null of type ref(a), instantiated at
        // adrtype.
        if(op.opsym.name == "ADR_DUMMY")
          InstOp(OpXovConstrs.mkcachedop(Symbol("null"), refof(GlobalSig.typevara), 0, None), adrtype)
        else {
            // hd and tl on a reflist with priority -1 become the selectors .head and .tail with
            // priority 1. Any other symbol is renamed through heapauxmap if it has an entry there
            // and keeps its priority.
            val (sym,prio) = sym01 match {
        case 'hd if(ty1.funtypep &&
          ty1.typelist.head.tyco.tycosym.name == "reflist" && prio01 == -1) => (Symbol(".head"),1)
        case 'tl if(ty1.funtypep &&
          ty1.typelist.head.tyco.tycosym.name == "reflist" && prio01 == -1) => (Symbol(".tail"),1)        
        case nonhtsel => (heapauxmap.getOrElse(sym01, sym01), prio01)
      }

            // This is the nullary sort named by the global elemname, not by elemna; it identifies
            // the special constant c below.
            val elemtype = Type.mktyap(Type.mkrawtyco(Symbol(elemname), 0), Nil)
            // The constructor × of pair and ×× of objaux both become the generic two-component
            // tuple constructor, instantiated at the converted type.
            if((sym == Symbol("×") && ty1.funtypep && ty1.typ.tyco.tycosym.name == "pair") ||
               (sym == Symbol("××") && ty1.funtypep && ty1.typ.tyco.tycosym.name == "objaux")) {
              val pty = ty1.make_polymorphic(elemna)
              new InstOp(GlobalSig.mktupconstr(2), pty)
            } else if((sym == Symbol(".1") && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "pair") ||
                      (sym == Symbol(".obj") && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "objaux")) {
              // The first-component selectors .1 of pair and .obj of objaux become tuple selector
              // 1 of 2.
              val pty = ty1.make_polymorphic(elemna)
              new InstOp(GlobalSig.mktupsel(1,2), pty)
            } else if((sym == Symbol(".2") && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "pair") ||
                      (sym == Symbol(".aux") && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "objaux")) {
              // The second-component selectors .2 and .aux become tuple selector 2 of 2.
              val pty = ty1.make_polymorphic(elemna)
              new InstOp(GlobalSig.mktupsel(2,2), pty)
            } else {
          /* the special constant c: elem becomes the head of the empty list */
          if(withcurrentsig && sym == 'c && ty1 == elemtype) {
            // To rewrite c : elem, the code looks in the current signature for a nullary constant
            // [] whose type is list(a).
            val curops2 = GlobalSig.current_sig_entries(Symbol("[]")).filterType[Op]
            val curops3 = curops2.filter(op1 => !op1.typ.funtypep && op1.typ.tyco.tycosym.name == "list" &&  op1.typ.tyco.tycoarity == 1  &&  op1.typ.typeargs.head == GlobalSig.typevara)
            if(curops3.isEmpty) 
              System.err.println("Could not find head operation for special constant c: elem")
            else {
              val emptylist = curops3.head
              // Example: with elemname elem, a maps to elem, so [] : list(a) becomes [] :
              // list(elem), and the .head sought must yield elem.
              val tysub = Map[TyOv,Type](GlobalSig.typevara -> elemtype)
              val curops = GlobalSig.current_sig_entries(Symbol(".head")).filterType[Op]
              // A .head qualifies if, after the substitution, it yields the element sort and its
              // argument type is exactly the type of the found [].
              val curops1 = curops.filter(op =>
                  op.typ.funtypep && op.typ.typesubst(tysub).typ == elemtype
                  && op.typ.typelist.head ==  emptylist.typ)
              if(curops1.nonEmpty) { 
                val headop = curops1.head
                // Returns .head([]) directly from mk_polymorphic in place of c. If either lookup
                // fails, only a message is printed and c continues through the general handling
                // below.
                return ExprConstrs.mkap(InstOp(headop, headop.typ.typesubst(tysub)),  
                List(InstOp(emptylist,emptylist.typ.typesubst(tysub)))
                )
              } else 
                System.err.println("Could not find head selector for special constant c: elem")
            }
          }
          // sity is the converted instance type, and the signature lookup is driven by it.
          val sity = ity1.make_polymorphic(elemna)
// Look in current signature whether an operation with sym and sity is declared.
          if(!withcurrentsig) {
              // Without the current signature, the operation is rebuilt with its converted
              // declared type and domain, and no lookup takes place.
              new InstOp(OpXovConstrs.mkcachedop(sym, ty1.make_polymorphic(elemna), prio, optdom1.map(_.mk_polymorphic(elemna)) ), sity)
            } else {
          val curops = 
            // Tuple operations are not looked up by name, so the operation itself is the only
            // candidate.
            if(!op.tupconstropp && !op.tupselopp && !op.tupupdopp) GlobalSig.current_sig_entries(op.opsym).filterType[Op]
            else List(op)

          // A candidate fits when typematch finds an instance of its declared type that equals
          // sity.
          val correctops = curops.filter(op =>  op.typ.typematch(sity).nonEmpty)
          if(correctops.nonEmpty){
            // When several declarations fit, the first one is used and the others are only
            // reported.
            if(correctops.tail.nonEmpty) { 
              System.err.println("Several possibilities to"+
                                 "adjust "+sym.name + " : "+ty1)
              correctops.foreach(correctop => System.err.println(" "+correctop.opsym.name + " : "+correctop.typ))
            }
            new InstOp(correctops.head, sity)
          } else {
            // With the empty element name, a failed lookup aborts the conversion, so an orl caller
            // can retry with a concrete element name.
            if(elemna == "") 
              Basicfuns.fail
            System.err.println("Could not adjust "+sym.name + " : "+ty1)
            // The fallback keeps the operation unlooked-up. Its types are converted with the empty
            // name when the type mentions streamstream, and with elemna otherwise.
            val streamraw = if(elemna == "" || ty1.sorts_of_type.map(_.tycosym.name).contains("streamstream")) "" else elemna
            new InstOp(OpXovConstrs.mkcachedop(sym, ty1.make_polymorphic(streamraw), prio, optdom1.map(_.mk_polymorphic(streamraw)) ), sity)
          }
            }
            }
        }
      }

        case Ap(fct,termlist) =>
          // If-then-else and modification functions are rebuilt through their own constructors, so
          // their operator follows the converted argument types.
          if(fct.iteopp) {
            val List(polytest1,polythn1,polyels1) = termlist.map(_.mk_polymorphic(elemna))
            FormulaPattern.Ite(polytest1,polythn1,polyels1)
          } else {
            if(fct.modfunopp) {
              val polyfun1::polyargs1 = termlist.map(_.mk_polymorphic(elemna))
              // The modification operator depends on the type of the function argument, so it is
              // rebuilt from the converted function's type.
              Ap(GlobalSig.mkmodfun_op(polyfun1.typ),polyfun1::polyargs1)
            } else
            Ap(fct.mk_polymorphic(elemna),termlist.map(_.mk_polymorphic(elemna)))
          }
        case Xov(xovsym, xovtyp, flex) =>
          // Variables are rebuilt through the cache with their type converted; the symbol and the
          // flexibility flag are kept.
          OpXovConstrs.mkcachedxov(xovsym, xovtyp.make_polymorphic(elemna), flex)
        // Bound variables are converted with the same element name as the body, so binders and
        // their uses keep matching types.
        case All(vl,fma) => All(vl.map(_.mk_polymorphic(elemna).asInstanceOf[Xov]),fma.mk_polymorphic(elemna))
        case Ex(vl,fma) => Ex(vl.map(_.mk_polymorphic(elemna).asInstanceOf[Xov]),fma.mk_polymorphic(elemna))
        case Lambda(vl,lambdaexpr) => Lambda(vl.map(_.mk_polymorphic(elemna).asInstanceOf[Xov]),lambdaexpr.mk_polymorphic(elemna))
        case Numexpr(numexpr) => Numexpr(numexpr.mk_polymorphic(elemna))
        case OldXov(vari) => OldXov(vari.mk_polymorphic(elemna).asInstanceOf[Xov])
        // Program modalities convert the program, the postcondition and the exception
        // specifications alike.
        case Boxe(prog,fma,excs) => Boxe(prog.mk_polymorphic(elemna),
                                         fma.mk_polymorphic(elemna),
                                         mk_polymorphic_excs(excs,elemna))
        case Diae(prog,fma,excs) => Diae(prog.mk_polymorphic(elemna),
                                         fma.mk_polymorphic(elemna),
                                         mk_polymorphic_excs(excs,elemna))
        case Sdiae(prog,fma,excs) => Sdiae(prog.mk_polymorphic(elemna),
                                           fma.mk_polymorphic(elemna),
                                           mk_polymorphic_excs(excs,elemna))
        case Rgbox0(vl,rely,guar,inv,prog,fma,excs) => Rgbox0(vl.map(_.mk_polymorphic(elemna).asInstanceOf[Xov]),
                                                              rely.mk_polymorphic(elemna),
                                                              guar.mk_polymorphic(elemna),
                                                              inv.mk_polymorphic(elemna),
                                                              prog.mk_polymorphic(elemna),
                                                              fma.mk_polymorphic(elemna),
                                                              mk_polymorphic_excs(excs,elemna))
        case Rgdia0(vl,rely,guar,inv,run,prog,fma,excs) => Rgdia0(vl.map(_.mk_polymorphic(elemna).asInstanceOf[Xov]),
                                                                  rely.mk_polymorphic(elemna),
                                                                  guar.mk_polymorphic(elemna),
                                                                  inv.mk_polymorphic(elemna),
                                                                  run.mk_polymorphic(elemna),
                                                                  prog.mk_polymorphic(elemna),
                                                                  fma.mk_polymorphic(elemna),
                                                                  mk_polymorphic_excs(excs,elemna))
        case Varprogexpr(vl,prog) => Varprogexpr(vl.map(_.mk_polymorphic(elemna).asInstanceOf[Xov]),prog.mk_polymorphic(elemna))
        case Until(fm1,fm2) => Until(fm1.mk_polymorphic(elemna),fm2.mk_polymorphic(elemna))
        case Unless(fm1,fm2) => Unless(fm1.mk_polymorphic(elemna),fm2.mk_polymorphic(elemna))
        case Sustains(fm1,fm2) => Sustains(fm1.mk_polymorphic(elemna),fm2.mk_polymorphic(elemna))
        case Tlprefix(fm1,fm2) => Tlprefix(fm1.mk_polymorphic(elemna),fm2.mk_polymorphic(elemna))
        case Alw(fm) => Alw(fm.mk_polymorphic(elemna))
        case Ev(fm) => Ev(fm.mk_polymorphic(elemna))
        case Pall(fm) => Pall(fm.mk_polymorphic(elemna))
        case Pex(fm) => Pex(fm.mk_polymorphic(elemna))
        case Snx(fm) => Snx(fm.mk_polymorphic(elemna))
        case Wnx(fm) => Wnx(fm.mk_polymorphic(elemna))
        case Prime(vari) => Prime(vari.mk_polymorphic(elemna).asInstanceOf[Xov])
        case Dprime(vari) => Dprime(vari.mk_polymorphic(elemna).asInstanceOf[Xov])
        // Constants without subexpressions are returned unchanged.
        case Blocked => this
        case Laststep => this
        // The optional operation is converted with the operation-level make_polymorphic and cast
        // back to Op.
        case LastExc(optop) => LastExc(optop.map(_.make_polymorphic(elemna).asInstanceOf[Op]))
        case Star(fma) => Star(fma.mk_polymorphic(elemna))
  }

  /**
   * This method only checks: it returns nothing and throws check_error at the first violation it
   * meets.
   */
  def check_types: Unit = this match  {
    case InstOp(_,_) if numeralp =>
    case InstOp(rawop,_) =>
      if(!rawop.tupconstropp && !rawop.tupselopp && !rawop.tupupdopp) {
        val curops = GlobalSig.current_sig_entries(rawop.opsym).filterType[Op]
        // contains compares the whole operation, so a symbol declared only with another type also
        // fails the check.
        if(!curops.contains(rawop))
          throw check_error(this," is not in currentsig")
      }
    case Ap(fct,termlist) => {
        if(!fct.typ.funtypep)
          throw check_error(fct," does not have function type")
        // Argument types must equal the parameter types exactly; for example, f : nat → bool
        // applied to an int term throws.
        if(fct.typ.typelist != termlist.map(_.typ))
          throw check_error(this," is an illtyped application")
        fct.check_types
        termlist.map(_.check_types)
      }
    // Variables, old variables and primed variables are not checked.
    case Xov(_,_,_) =>
    case All(_,fma) => fma.check_types
    case Ex(_,fma) => fma.check_types
    // Bound variable lists are not checked, only the bodies.
    case Lambda(vl,lambdaexpr) => lambdaexpr.check_types
    case Numexpr(numexpr) => numexpr.check_types
    case OldXov(vari) =>
    case Boxe(prog,fma,excs) => prog.check_types; fma.check_types
        // Each exception formula is checked. An exception operation must be in the current
        // signature unless it is a tuple operation.
        for(exc <- excs ) {
          exc.fma.check_types
          if(exc.opexceptionp) {
            val op = exc.asInstanceOf[OpExceptionSpecification].op
            val curops =
              if(!op.tupconstropp && !op.tupselopp && !op.tupupdopp)
                GlobalSig.current_sig_entries(op.opsym).filterType[Op]
              else List(op)
            if(!curops.contains(op))
              throw check_error(op.toInstOp," is not in currentsig")
          }
        }
        
    case Diae(prog,fma,excs) => prog.check_types; fma.check_types
        for(exc <- excs ) {
          exc.fma.check_types
          if(exc.opexceptionp) {
            val op = exc.asInstanceOf[OpExceptionSpecification].op
            val curops =
              if(!op.tupconstropp && !op.tupselopp && !op.tupupdopp)
                GlobalSig.current_sig_entries(op.opsym).filterType[Op]
              else List(op)
            if(!curops.contains(op))
              throw check_error(op.toInstOp," is not in currentsig")
          }
        }

    case Sdiae(prog,fma,excs) => prog.check_types; fma.check_types
        for(exc <- excs ) {
          exc.fma.check_types
          if(exc.opexceptionp) {
            val op = exc.asInstanceOf[OpExceptionSpecification].op
            val curops =
              if(!op.tupconstropp && !op.tupselopp && !op.tupupdopp)
                GlobalSig.current_sig_entries(op.opsym).filterType[Op]
              else List(op)
            if(!curops.contains(op))
              throw check_error(op.toInstOp," is not in currentsig")
          }
        }

    case Rgbox0(vl,rely,guar,inv,prog,fma,excs) => rely.check_types; guar.check_types;inv.check_types;prog.check_types; fma.check_types
        for(exc <- excs ) {
          exc.fma.check_types
          if(exc.opexceptionp) {
            val op = exc.asInstanceOf[OpExceptionSpecification].op
            val curops =
              if(!op.tupconstropp && !op.tupselopp && !op.tupupdopp)
                GlobalSig.current_sig_entries(op.opsym).filterType[Op]
              else List(op)
            if(!curops.contains(op))
              throw check_error(op.toInstOp," is not in currentsig")
          }
        }

    case Rgdia0(vl,rely,guar,inv,run,prog,fma,excs) => rely.check_types; guar.check_types;inv.check_types;run.check_types;prog.check_types; fma.check_types
        for(exc <- excs ) {
          exc.fma.check_types
          if(exc.opexceptionp) {
            val op = exc.asInstanceOf[OpExceptionSpecification].op
            val curops =
              if(!op.tupconstropp && !op.tupselopp && !op.tupupdopp)
                GlobalSig.current_sig_entries(op.opsym).filterType[Op]
              else List(op)
            if(!curops.contains(op))
              throw check_error(op.toInstOp," is not in currentsig")
          }
        }
    // Only the program is checked; the declared variables are not.
    case Varprogexpr(vl,prog) => prog.check_types;
    case Until(fm1,fm2) => fm1.check_types; fm2.check_types
    case Unless(fm1,fm2) => fm1.check_types; fm2.check_types
    case Sustains(fm1,fm2) => fm1.check_types; fm2.check_types
    case Tlprefix(fm1,fm2) => fm1.check_types; fm2.check_types
    case Alw(fm) =>  fm.check_types
    case Ev(fm) =>  fm.check_types
    case Pall(fm) =>  fm.check_types
    case Pex(fm) =>  fm.check_types
    case Snx(fm) =>  fm.check_types
    case Wnx(fm) =>  fm.check_types
    case Prime(vari) =>
    case Dprime(vari) =>
    case Blocked =>
    case Laststep =>
    case LastExc(optop) =>

    case Star(fma) => fma.check_types
  }
}
// MakePolymorphicExpr
