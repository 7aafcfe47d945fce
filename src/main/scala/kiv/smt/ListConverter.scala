/*
 * Turns the list instances of an export spec into SMT sequence operations when the solver supports
 * sequences. The list-data instance bases are rewritten first, which yields one tuple per instance
 * that records its list and element types, cons, head and nil and a partly filled SequenceOps. The
 * list-getput, list, list-last and list-del stages then run in that order and pass the tuple list
 * along: each stage fills more sequence ops and swaps recursive lemmas for one-line definitional
 * axioms over seq.extract, seq.at and the like. At the end each list instance of the same name
 * gets its finished SequenceOps. Solvers with only list support get the spec unchanged, and all
 * other solvers see list sorts and ops as uninterpreted.
 */
package kiv.smt

import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.expr.Exprfuns._
import kiv.proof.Seq
import kiv.signature.GlobalSig
import kiv.signature.GlobalSig._
import kiv.lemmabase._  
import kiv.util._
import ToolBox._
import SMTSolver.Features

// map list-types to instances of list-datatypes
object ListConverter {
  /**
   * per instance: instance name, list type, element type, cons constructor, head selector, nil
   * constructor op and the sequence ops found so far; later stages look the tuple up by its first
   * field.
   */
  type oneListOps = (String, Type, Type, Op, Op, NumOp, SequenceOps)
  type allListOps = List[oneListOps]

  /**
   * the stages depend on each other: each later stage finds its instance's tuple by name and
   * throws Typeerror if list-data did not produce one, and list-del reads oneop, which only the
   * list stage sets.
   */
  def apply(spec: ExportSpec, solver: SMTSolver): ExportSpec = {
    if (solver.features.contains(Features.Sequences)) {
      var allspbases = spec.allspecbases
      val listdataix = allspbases.indexWhere(_.speclbname == "list-data")
      // with no list-data spec base no tuples exist, so the spec is returned untouched and list
      // instances keep no sequence ops.
      if (listdataix == -1) return spec // can we be sure that there are no instances of List-specs without list-data?
                                        // Maybe better to throw an Exception and deactivate List-support.

      val listdataspecbase = allspbases(listdataix)

      // each list-data instance base becomes a pair of (rewritten base, tuple); the bases go back
      // into list-data and the tuples seed the later stages.
      val newilbs_namedseqops = listdataspecbase.speclbbases map (seqops_instlbbases_listdata _)
      val newlistdataspecbase = listdataspecbase.copy(speclbbases = Primitive.fsts(newilbs_namedseqops))
      allspbases = allspbases.updated(listdataix, newlistdataspecbase)
      var namedseqops = Primitive.snds(newilbs_namedseqops)

      // list-getput only needs lengthop, atop and headop, which list-data already supplies, so it
      // can run before the list stage.
      val listgetputix = allspbases.indexWhere(_.speclbname == "list-getput")
      if (listgetputix != -1) {
        val listgetputspecbase = allspbases(listgetputix)
        val (newilbs, newnamedseqops) = seqops_instlbbases_listgetput(listgetputspecbase.speclbbases, namedseqops) 
        allspbases = allspbases.updated(listgetputix, listgetputspecbase.copy(speclbbases = newilbs))
        namedseqops = newnamedseqops
      }

      // list-last is looked at only when list exists, and list-del only when list-last exists, so
      // oneop and containsop are set before list-del builds its pos axiom.
      val listix = allspbases.indexWhere(_.speclbname == "list")
      if (listix != -1) {
        val listspecbase = allspbases(listix)
        val (newilbs, newnamedseqops) = seqops_instlbbases_list(listspecbase.speclbbases, namedseqops)
        allspbases = allspbases.updated(listix, listspecbase.copy(speclbbases = newilbs))
        namedseqops = newnamedseqops
        val listlastix = allspbases.indexWhere(_.speclbname == "list-last")
        if (listlastix != -1) {
          val listlastspecbase = allspbases(listlastix)
          val (newilbs, newnamedseqops) = seqops_instlbbases_listlast(listlastspecbase.speclbbases, namedseqops)
          allspbases = allspbases.updated(listlastix, listlastspecbase.copy(speclbbases = newilbs))
          namedseqops = newnamedseqops
          val listdelix = allspbases.indexWhere(_.speclbname == "list-del")
          if (listdelix != -1) {
            val listdelspecbase = allspbases(listdelix) 
            val (newilbs, newnamedseqops) = seqops_instlbbases_listdel(listdelspecbase.speclbbases, namedseqops)
            allspbases = allspbases.updated(listdelix, listdelspecbase.copy(speclbbases = newilbs))
            namedseqops = newnamedseqops
          }
        }
      }
      // each tuple's SequenceOps is attached to the list instance of the same name; a tuple with
      // no matching instance is a Typeerror.
      var newlis = spec.listInstances
      for ((iname, _, _, _, _, _, seqops) <- namedseqops) {
        val ix = newlis.indexWhere(_.instname == iname)
        if (ix == -1) throw Typeerror("Cannot find list instance " + iname)
        newlis = newlis.updated(ix, newlis(ix).copy(sequenceOps = Some(seqops)))
      }
      val res = spec.copy(allspecbases = allspbases, listInstances = newlis)
      res

    } else if (solver.features.contains(Features.Lists)) {
      // the spec is returned as is, with list instances and their lemmas unchanged.
      return spec
    } else {
      // without sequence or list support every list instance contributes its sort and ops to the
      // uninterpreted parts, and listInstances is emptied so no list handling follows.
      val newSorts = spec.listInstances.map(_.sort)
      val newOps = spec.listInstances.flatMap(_.getOps)
      spec.copy(uninterpretedSorts = spec.uninterpretedSorts ++ newSorts, uninterpretedOps = spec.uninterpretedOps ++ newOps, listInstances = Nil)
    }
  }

  /**
   * goal states pass through unchanged; all list work is done on the spec.
   */
  def apply(goalState: GoalTransformationState): GoalTransformationState = {
    goalState
  }

  /**
   * only the first datasort definition of the instance is used, and its constructor list is taken
   * to have at least two entries; the .get calls throw if no length or less op of the expected
   * type is in the signature.
   */
  def seqops_instlbbases_listdata(instlb: Instlemmabase): (Instlemmabase, oneListOps) = {
    // find the sort definition of the list-sort
    val dsdef = instlb.instlbdatasortdefsbag.get.head
    val listtype = dsdef.polysort // sort-name with type-args

    // find the cons-operation "a ::" and the nil/empty-list-operation
    val cdefs = dsdef.constructordeflist
    // the constructor without selectors is nil and the other one is cons; e.g. for [nil,
    // cons(head, tail)] the head test is true, so cons is the second entry and nil the first.
    val (conscdef, nilop) = if (cdefs.head.selectorlist.isEmpty) (cdefs.tail.head, cdefs.head.constructorop) else (cdefs.head, cdefs.tail.head.constructorop)
    
    // find the head-operation
    val headop = conscdef.selectorlist.head.selectorfct
    // the head selector's result type is the element type, used for the one-element op and for
    // later signature searches.
    val elemtype = headop.typ.typ

    // the top signatures are merged so that ops from any of them are found; reduceLeft throws on
    // an empty list.
    val sig = instlb.instlbtopsigs.reduceLeft(_.signature_union(_))
    // the "size"-op for sequences will be the length-op
    val lengthop = sig.oplist.find(op => op.typ.funtypep && op.typ.typelist == List(listtype) && op.typ.typ == GlobalSig.nat_type).get

    // the "<" for sequences will later be an sub-list-op
    val lessop = sig.oplist.find(op => op.typ.funtypep && op.typ.typelist == List(listtype,listtype) && op.typ.typ == GlobalSig.bool_type).get

    val base = instlb.instlbbase
    // the size and less lemmas are dropped because length maps to the sequence length and less
    // gets the new definition below.
    val lems = base.thelemmas
    // <-ops from list-data
    val remlems = lems.filterNot(x => List("size-nil", "size-add", "less-nil", "less-add", "trans-list", "refl-list", "size-01", "size-02", "less-01", "less-02", "trans-01", "ref-01") contains (x.lemmaname))

    
    val avar = Xov('a,elemtype,false)
    // suffix is a new op with no lemmas of its own; it is passed on in SequenceOps.
    val suffixop = Op('⊒, Type.mkfuntype(List(listtype, listtype), GlobalSig.bool_type), 9, None) // suffix-op
        
    val xvar = Xov('x, listtype, false)
    val yvar = Xov('y, listtype, false)
    // less axiom: x < y <=> suffix(x,y) and x != y
    val lhs1 = mkopap(lessop, List(xvar,yvar))
    val rhs1 = mkcon(mkopap(suffixop, List(xvar,yvar)),mkneg(mkeq(xvar,yvar)))
    val expr = mkeq(lhs1, rhs1)
    val sequent1 = Seq(Nil, List(expr))
    val lesslemnas = List("less-nil", "less-add")
    // the new axiom lists less-nil and less-add of this list-data instance as its dependencies,
    // the lemmas it replaces.
    val lessdeps = lesslemnas.map(KIVLemmaName("list-data", instlb.instlbname,_))
    val lessaxiom = create_smt_linfo("list less-def", sequent1, SMTInfo(List(lhs1), Nil, lessdeps))
    // the less axiom is put in front of the kept lemmas.
    val rembase = base.copy(thelemmas = lessaxiom :: remlems)
    // the SequenceOps built next holds a one-element op named "'" only as a filler until the list
    // stage sets the real one, plus length, suffix and ops named after the SMT-LIB sequence
    // functions; the None slots are filled by later stages.
    val newinstlb = instlb.copy(instlbbase = rembase)
    
    (newinstlb, (instlb.instlbname, listtype, elemtype, conscdef.constructorop.asInstanceOf[Op], headop, nilop,
      SequenceOps(Op(Symbol("'"), Type.mkfuntype(List(elemtype), listtype), 1, None),
        None,
        lengthop,
        None,
        None,
        None,
        None,
        None,
        None,
        None,
        None,
        None,
        Some(suffixop),
        Op(Symbol("seq.extract"), Type.mkfuntype(List(listtype, GlobalSig.nat_type, GlobalSig.nat_type), listtype), 0, None),
        Op(Symbol("seq.indexof"), Type.mkfuntype(List(listtype, listtype, GlobalSig.nat_type), GlobalSig.nat_type), 0, None),
        Op(Symbol("seq.at"), Type.mkfuntype(List(listtype, GlobalSig.nat_type), listtype), 0, None),
        Op(Symbol("seq.contains"), Type.mkfuntype(List(listtype, listtype), GlobalSig.bool_type), 0, None))))
  }

  // add axioms for ++, one-op, removing cons/head-definition 
  def seqops_instlbbases_list(instlbs: List[Instlemmabase], namedseqops: allListOps): (List[Instlemmabase], allListOps) = {
    // for each list instance base the tuple is found by name, append (list×list→list), one
    // (elem→list) and member (elem×list→bool) are searched in the merged signature, and a missing
    // one is a Typeerror.
    var newnamedseqops = namedseqops
    val newinstlbs = for (instlb <- instlbs) yield {
      // the index is taken in the input list; updated never reorders, so it is also valid in
      // newnamedseqops.
      val ix = namedseqops.indexWhere(_._1 == instlb.instlbname)
      if (ix == -1) throw Typeerror("Cannot find lists with instance " + instlb.instlbname)
      val (instname, listtype, elemtype, consop, headop, nilop, instlistops) = namedseqops(ix)
      val sig = instlb.instlbtopsigs.reduceLeft(_.signature_union(_))
      val optappendop = sig.oplist.find(op => op.typ.funtypep && op.typ.typelist == List(listtype,listtype) && op.typ.typ == listtype)
      if (optappendop.isEmpty) throw Typeerror("Cannot find append in list instance " + instlb.instlbname)

      val optoneop = sig.oplist.find(op => op.typ.funtypep && op.typ.typelist == List(elemtype) && op.typ.typ == listtype)
      if (optoneop.isEmpty) throw Typeerror("Cannot find one element constructor in list instance " + instlb.instlbname)
      val optmemberop = sig.oplist.find(op => op.typ.funtypep && op.typ.typelist == List(elemtype, listtype) && op.typ.typ == GlobalSig.bool_type)
      if (optmemberop.isEmpty) throw Typeerror("Cannot find membership test in list instance " + instlb.instlbname)

      // oneop replaces the list-data filler, and append and member are stored as options.
      newnamedseqops = newnamedseqops.updated(ix, (instname, listtype, elemtype, consop, headop, nilop, instlistops.copy(oneop = optoneop.get, appendop = optappendop, memberop = optmemberop)))
      // cons-axiom
      val base = instlb.instlbbase
      val lems = base.thelemmas
      // remove the def of cons and head-lemmas
      val conslemnas = List("Nil", "Cons", "One")
      val inlemnas = List("in-empty", "in-rec")
      val remlemnas = conslemnas ::: inlemnas
      val consdeps = conslemnas.map(KIVLemmaName("list", instname,_))
      val indeps = inlemnas.map(KIVLemmaName("list", instname,_))
      // the Nil, Cons, One, in-empty and in-rec lemmas are removed, and the cons and in
      // definitions below take their place.
      val remlems = lems.filterNot(remlemnas contains _.lemmaname)
      
      val avar = Xov('a, elemtype,false)
      // cons axiom: add_l(a,x) <=> one(a) ++ x
      val xvar = Xov('x, listtype,false)
      // with cons as append of a one-element list, e.g. cons(1,[2,3]) is one(1) ++ [2,3] =
      // [1,2,3].
      val lhs1 = mkopap(consop,List(avar,xvar))
      val rhs1 = mkopap(optappendop.get,List(mkopap(optoneop.get,List(avar)),xvar))
      val expr = mkeq(lhs1, rhs1)
      val sequent1 = Seq(Nil, List(expr))
      val consaxiom = create_smt_linfo("list cons-def", sequent1, SMTInfo(List(lhs1), Nil, consdeps))

      // in axiom: member(a,x) <=>  in(x, one(a)), needed because in maybe already used as an abbreviation for member
      val lhs2 = mkopap(optmemberop.get,List(avar,xvar))
      // membership becomes containment of a one-element sequence, e.g. member(2,[1,2,3]) is
      // contains([1,2,3],[2]), which is true.
      val rhs2 = mkopap(instlistops.containsop,List(xvar,mkopap(optoneop.get,List(avar))))
      val expr2 = mkeq(lhs2, rhs2)
      val sequent2 = Seq(Nil, List(expr2))
      val inaxiom = create_smt_linfo("list in-def", sequent2, SMTInfo(List(lhs2), Nil, indeps))

      // the two new axioms come first, then the kept lemmas.
      val replbase = base.copy(thelemmas = consaxiom :: inaxiom :: remlems)
      instlb.copy(instlbbase = replbase)
    }
    (newinstlbs, newnamedseqops)
  }

  /**
   * for each list-last instance base the prefix op is taken from the prefix axiom and butlastn
   * (nat×list→list) from the signature's poplist, both stored in the tuple, and the butlastN,
   * prefix and postfix lemmas are swapped for a single butlastn axiom.
   */
  def seqops_instlbbases_listlast(instlbs: List[Instlemmabase], namedseqops: allListOps): (List[Instlemmabase], allListOps) = {
    var newnamedseqops = namedseqops
    val newinstlbs = for (instlb <- instlbs) yield {
      // finde die passenden listops
      val ix = namedseqops.indexWhere(_._1 == instlb.instlbname)
      if (ix == -1) throw Typeerror("Cannot find lists with instance " + instlb.instlbname)
      val (instname, listtype, elemtype, consop, headop, nilop, instlistops) = namedseqops(ix)
      val sig = instlb.instlbtopsigs.reduceLeft(_.signature_union(_))

      // for list-last, the op for removing the last n elements is modelled as "butlastn"
      val optprefixax = instlb.instlbbase.thelemmas.find(_.lemmaname == "prefix")
      if (optprefixax.isEmpty) throw Typeerror("Cannot find axiom prefix in list-last instance " + instlb.instlbname)
      // the prefix op is the function of the first formula in the axiom's succedent; the casts
      // throw if the axiom has another shape.
      val optprefixop = Some(optprefixax.get.thelemma.suc.head.asInstanceOf[PExpr].fma1.fct.rawop.asInstanceOf[Op])
        
      val optbutlastnop = sig.poplist.find(op => op.typ.funtypep && op.typ.typelist == List(nat_type,listtype) && op.typ.typ == listtype)
      if (optbutlastnop.isEmpty) throw Typeerror("Cannot find butlastn in list-last instance " + instlb.instlbname)

      newnamedseqops = newnamedseqops.updated(ix, (instname, listtype, elemtype, consop, headop, nilop, instlistops.copy(butlastnop = optbutlastnop, prefixop = optprefixop)))
      val base = instlb.instlbbase
      val lems = base.thelemmas
      val butlastnlemnas = List("butlastN-base", "butlastN-rec")
      val prefixlemnas = List("prefix")
      val postfixlemnas = List("postfix")

      val remlemnas = butlastnlemnas ::: prefixlemnas ::: postfixlemnas
      val butlastndeps = butlastnlemnas.map(KIVLemmaName("list-last", instname,_))
      
      val nvar = Xov('n,nat_type,false)
      val xvar = Xov('x, listtype,false)
      val lhs1 = mkopap(optbutlastnop.get, List(nvar,xvar))

      // butlastn(n,x) keeps the first length(x)-n elements, e.g. x of length 5 and n = 2 gives
      // extract(x,0,3), the first three.
      val rhs1 = mkopap(instlistops.extractop, List(xvar,nat_zero.toInstOp,mkopap(nat_psub_rop,List(mkopap(instlistops.lengthop,List(xvar)),nvar))))
      
      val expr = mkeq(lhs1, rhs1)
      val sequent1 = Seq(Nil, List(expr))
      val butlastnax = create_smt_linfo("list-last butlastn-def", sequent1, SMTInfo(List(lhs1), Nil, butlastndeps))

      // prefix and postfix are dropped without an axiom of their own; only the op is kept in
      // prefixop.
      val remlems = lems.filterNot(remlemnas contains _.lemmaname)
      val replbase = base.copy(thelemmas = butlastnax :: remlems)
      instlb.copy(instlbbase = replbase)
    }
    (newinstlbs, newnamedseqops)
  }

  /**
   * for each list-getput instance base the get op (list×nat→elem) is searched in the poplist and
   * stored in the tuple; a missing one is a Typeerror.
   */
  def seqops_instlbbases_listgetput(instlbs: List[Instlemmabase], namedseqops: allListOps): (List[Instlemmabase], allListOps) = {
    var newnamedseqops = namedseqops
    val newinstlbs = for (instlb <- instlbs) yield {
      val ix = namedseqops.indexWhere(_._1 == instlb.instlbname)
      if (ix == -1) throw Typeerror("Cannot find lists with instance " + instlb.instlbname)
      val (instname, listtype, elemtype, consop, headop, nilop, instlistops) = namedseqops(ix)
      val sig = instlb.instlbtopsigs.reduceLeft(_.signature_union(_))

      val optgetop = sig.poplist.find(op => op.typ.funtypep && op.typ.typelist == List(listtype,nat_type) && op.typ.typ == elemtype)
      if (optgetop.isEmpty) throw Typeerror("Cannot find get operation . [ . ] in list-getput instance " + instlb.instlbname)

      newnamedseqops = newnamedseqops.updated(ix, (instname, listtype, elemtype, consop, headop, nilop, instlistops.copy(getop = optgetop)))

      // add def of get-op
      val getlemnas = List("get-zero-01", "get-succ")
      val getdeps = getlemnas.map(KIVLemmaName("list-getput", instname,_))

      val ax = getaxiom(optgetop.get, listtype, nilop, headop, instlistops, getdeps)

      val base = instlb.instlbbase

      // unlike the other stages, no lemmas are removed; the get axiom is only put in front.
      instlb.copy(instlbbase = base.copy(thelemmas = ax :: base.thelemmas))

    }
    (newinstlbs, newnamedseqops)
  }

  /**
   * for each list-del instance base the firstN, restN and lastN ops are read from their zero
   * axioms, pos and sublist are searched in the signature, and these lemma groups are swapped for
   * definitions over extract, indexof and contains.
   */
  def seqops_instlbbases_listdel(instlbs: List[Instlemmabase], namedseqops: allListOps): (List[Instlemmabase], allListOps) = {
    var newnamedseqops = namedseqops
    val newinstlbs = for (instlb <- instlbs) yield {
      // finde die passenden listops

      val ix = namedseqops.indexWhere(_._1 == instlb.instlbname)
      if (ix == -1) throw Typeerror("Cannot find lists with instance " + instlb.instlbname)
      val (instname, listtype, elemtype, consop, headop, nilop, instlistops) = namedseqops(ix)
      val sig = instlb.instlbtopsigs.reduceLeft(_.signature_union(_))

      val optfirstnzeroax = instlb.instlbbase.thelemmas.find(_.lemmaname == "firstN-zero")
      // the op is the function of the first succedent term of the firstN-zero axiom; the casts
      // throw if the axiom has another shape, and the same holds for restN and lastN.
      val optfirstnop = if (optfirstnzeroax.isEmpty) throw Typeerror("Cannot find axiom firstN-zero in list-del instance " + instlb.instlbname)
      else Some(optfirstnzeroax.get.thelemma.suc.head.asInstanceOf[ExprfunsExpr].term1.fct.rawop.asInstanceOf[Op])

      val optrestnzeroax = instlb.instlbbase.thelemmas.find(_.lemmaname == "restN-zero")
      val optrestnop = if (optrestnzeroax.isEmpty) throw Typeerror("Cannot find axiom restN-zero in list-del instance " + instlb.instlbname)
      else Some(optrestnzeroax.get.thelemma.suc.head.asInstanceOf[ExprfunsExpr].term1.fct.rawop.asInstanceOf[Op])

      val optlastnzeroax = instlb.instlbbase.thelemmas.find(_.lemmaname == "lastN-zero")
      val optlastnop = if (optlastnzeroax.isEmpty) throw Typeerror("Cannot find axiom lastN-zero in list-del instance " + instlb.instlbname)
      else Some(optlastnzeroax.get.thelemma.suc.head.asInstanceOf[ExprfunsExpr].term1.fct.rawop.asInstanceOf[Op])

      val optposop = sig.oplist.find(op => op.typ.funtypep && op.typ.typelist == List(elemtype,listtype) && op.typ.typ == nat_type)
      if (optposop.isEmpty) throw Typeerror("Cannot find pos operation in list-del instance " + instlb.instlbname)

      val optsublistop = sig.poplist.find(op => op.typ.funtypep && op.typ.typelist == List(nat_type,nat_type,listtype) && op.typ.typ == listtype)
      if (optsublistop.isEmpty) throw Typeerror("Cannot find sublist operation in list-del instance " + instlb.instlbname)

      // we may have already found the get operation in seqops_instlbbases_listgetput, then use that one
      val optgetop = sig.poplist.find(op => op.typ.funtypep && op.typ.typelist == List(listtype,nat_type) && op.typ.typ == elemtype)

      // if the poplist has no get op, the tuple keeps the getop from list-getput, which may still
      // be None.
      newnamedseqops = newnamedseqops.updated(ix, (instname, listtype, elemtype, consop, headop, nilop, instlistops.copy(firstnop = optfirstnop, restnop = optrestnop, lastnop = optlastnop, sublistop = optsublistop, positionop = optposop, getop = if (optgetop.isEmpty) instlistops.getop else optgetop)))


      // add def of firstn, restn, lastn
      val base = instlb.instlbbase
      val lems = base.thelemmas
      val firstnlemnas = List("firstN-zero", "firstN-rec")
      val firstndeps = firstnlemnas.map(KIVLemmaName("list-del", instname,_))

      val restnlemnas = List("restN-zero", "restN-rec")
      val restndeps = restnlemnas.map(KIVLemmaName("list-del", instname,_))

      val lastnlemnas = List("lastN-zero", "lastN-rec")
      val lastndeps = lastnlemnas.map(KIVLemmaName("list-del", instname,_))

      val sublistlemnas = List("sublist-def")
      val sublistdeps = sublistlemnas.map(KIVLemmaName("list-del", instname,_))

      val poslemnas = List("pos-n", "pos-y", "pos-e")
      val posdeps = poslemnas.map(KIVLemmaName("list-del", instname,_))

      // add def of get-op
      val getlemnas = List("get-zero-01", "get-succ")
      // these get lemma names are only dependencies; they are not in remlemnas, so the get lemmas
      // stay in the base.
      val getdeps = getlemnas.map(KIVLemmaName("list-del", instname,_))

      // hier noch weitere lemmanamen aufführen (außer "firstN-rec" auch "restN-rec", "lastN-rec"
      val remlemnas = firstnlemnas ::: restnlemnas ::: lastnlemnas ::: sublistlemnas ::: poslemnas // hier ggf weitere lemmata
      val remlems = lems.filterNot(remlemnas contains _.lemmaname)
            

      val avar = Xov('a, elemtype,false)
      val nvar = Xov('n, nat_type,false)
      val xvar = Xov('x, listtype,false)
      val lhs1 = mkopap(optfirstnop.get, List(nvar,xvar))      
      // e.g. x = [a,b,c,d,e] and n = 2 gives extract(x,0,2) = [a,b].
      val rhs1 = mkopap(instlistops.extractop, List(xvar,nat_zero.toInstOp,nvar))

      
      val expr = mkeq(lhs1, rhs1)
      val sequent1 = Seq(Nil, List(expr))
      val firstnaxiom = create_smt_linfo("list-del firstn-def", sequent1, SMTInfo(List(lhs1), Nil, firstndeps))
      
      val lhs2 = mkopap(optrestnop.get, List(nvar,xvar))
      // the rest after dropping n elements; for the same x and n, extract(x,2,3) = [c,d,e].
      val rhs2 = mkopap(instlistops.extractop, List(xvar,nvar,mkopap(nat_psub_rop,List(mkopap(instlistops.lengthop,List(xvar)),nvar))))

      val expr2 = mkeq(lhs2, rhs2)
      val sequent2 = Seq(Nil, List(expr2))
      val restnaxiom = create_smt_linfo("list-del restn-def", sequent2, SMTInfo(List(lhs2), Nil, restndeps))

      val lhs3 = mkopap(optlastnop.get, List(nvar,xvar))

      // the last n elements; for the same x and n, extract(x,3,2) = [d,e].
      val rhs3 = mkopap(instlistops.extractop, List(xvar,mkopap(nat_psub_rop,List(mkopap(instlistops.lengthop,List(xvar)),nvar)),nvar))
      
      val expr3 = mkeq(lhs3, rhs3)
      val sequent3 = Seq(Nil, List(expr3))
      val lastnaxiom = create_smt_linfo("list-del lastn-def", sequent3, SMTInfo(List(lhs3), Nil, lastndeps))

      val lhs4 = mkopap(optposop.get, List(avar,xvar))

      // pos is the first index of a, or the length when a is absent; for x = [a,b,c,d,e], pos(c,x)
      // = 2 and pos(z,x) = 5.
      val rhs4 = mkite(mkopap(instlistops.containsop,List(xvar,mkopap(instlistops.oneop,List(avar)))),
                       mkopap(instlistops.indexofop,List(xvar,mkopap(instlistops.oneop,List(avar)),GlobalSig.nat_zero.toInstOp)),
                       mkopap(instlistops.lengthop,List(xvar)))      

      val expr4 = mkeq(lhs4, rhs4)
      val sequent4 = Seq(Nil, List(expr4))
      val posaxiom = create_smt_linfo("list-del pos-def", sequent4, SMTInfo(List(lhs4), Nil, posdeps))

      val mvar = Xov('m, nat_type,false)
      val lhs5 = mkopap(optsublistop.get, List(mvar,nvar,xvar))
      // sublist(m,n,x) maps directly to extract(x,m,n), with m as the start and n as the count.
      val rhs5 = mkopap(instlistops.extractop, List(xvar,mvar,nvar))
      
      val expr5 = mkeq(lhs5, rhs5)
      val sequent5 = Seq(Nil, List(expr5))
      val sublistaxiom = create_smt_linfo("list-del sublist-def", sequent5, SMTInfo(List(lhs5), Nil, sublistdeps))

      // the get axiom is added only when a get op was found in this instance's poplist.
      val getaxiomli = if (optgetop.isEmpty) {
        Nil
      } else List(getaxiom(optgetop.get, listtype, nilop, headop, instlistops, getdeps))

      // the five new axioms and the optional get axiom come first, then the kept lemmas.
      val replbase = base.copy(thelemmas = firstnaxiom :: restnaxiom :: lastnaxiom :: posaxiom :: sublistaxiom :: getaxiomli ::: remlems)
      instlb.copy(instlbbase = replbase)
    }
    (newinstlbs, newnamedseqops)
  }

  /**
   * get(x,n) is defined by a case split on n < length(x), and the result is named "list-del
   * get-def" whichever stage calls it.
   */
  def getaxiom(getop: Op, listtype: Type, nilop: NumOp, headop: Op, instlistops: SequenceOps, getdeps: List[KIVLemmaName]): Lemmainfo0 = {
      // add the axiom for the get-op
      val nvar = Xov('n, nat_type,false)
      val xvar = Xov('x, listtype,false)
      val sizex = mkopap(instlistops.lengthop, List(xvar))
      // the in-range test picks the branch; at returns a one-element sequence, not an element.
      val pre = mkopap(nat_less_rop,List(nvar,sizex))
      val lhs6 = mkopap(getop, List(xvar,nvar))
      // head turns that one-element sequence into the element, e.g. n = 1 on [p,q,r] gives
      // head([q]) = q.
      val rhs6a = mkopap(headop, List(mkopap(instlistops.atop, List(xvar,nvar))))
      // out of range, the index is moved onto the empty list, e.g. length 3 and n = 5 gives
      // get(nil, 5-3).
      val rhs6b = mkopap(getop, List(nilop.toInstOp,OpAp(nat_psub_rop,List(nvar,sizex))))
      val expr6 = mkeq(lhs6, mkite(pre, rhs6a, rhs6b))
      val sequent6 = Seq(Nil, List(expr6))

      create_smt_linfo("list-del get-def", sequent6, SMTInfo(List(lhs6), Nil, getdeps))

  }




}
