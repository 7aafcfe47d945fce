/*
 * Carries specification parts through a morphism (a symbol translation) or a mapping, where a
 * mapping may send one sort to several types and one operation to a program plus operations. Each
 * trait is mixed into the class it extends and rebuilds that value from translated parts,
 * recursing into nested lemmas, heuristic info and selectors. A mapping that cannot be expressed
 * throws Basicfuns.fail, and callers use Basicfuns.orl to fall back to another alternative or to
 * an empty result. The MorphismFct object does the same for data sort definitions and
 * extensionality axioms.
 */
package kiv.spec

import kiv.util.{Primitive, Basicfuns}
import kiv.prog.Skip
import kiv.signature.{Signature,SigConstrs,GlobalSig}
import kiv.lemmabase._
import kiv.module.GenerateConditions
import kiv.expr._
import kiv.proof.Seq
import kiv.util.ScalaExtensions._
import kiv.util.StringFct


trait MorphismFctType{ self:Type => 
    def is_idmapped_type(mappi:Mapping):Boolean =
      // A sort is asked of the mapping directly; any other type counts as identity-mapped only
      // when typ and every type in typelist are identity-mapped.
      if(sortp) mappi.is_idmapped_sort(this)
      else (typ::typelist).forall(_.is_idmapped_type(mappi))
  }

trait MorphismFctSelector{ self:Selector =>
    def apply_morphism(mo:Morphism):Selector = {
      val selop = selectorfct
      DataspecFct.mkselector(selop.ap_morphism_op(mo),selectorcomment) }

    def apply_mapping(map:Mapping,gvars:List[Xov],avars:List[Xov]):List[Selector] = {
      val selop = selectorfct
      // The mapping result pairs a program with a list of images; a selector is accepted only when
      // the program is Skip and every image is an operation, and each image becomes its own
      // selector with the old comment.
      val mapres = selectorfct.toInstOp.apply_mapping(map,gvars,avars)
      mapres match {
        case (prog,mselops) if prog.skipp =>
          if(!mselops.forall(_.opp)) throw Basicfuns.fail
          else mselops.map(mselop => {
            DataspecFct.mkselector(mselop.rawop.asInstanceOf[Op],selectorcomment) })
        case _ => throw Basicfuns.fail
      }}
  }


trait MorphismFctSignature{ self:Signature =>
    def apply_morphism(mo:Morphism, avars:List[Xov]):Signature = {
      // Each sort is translated as a polysort and then split with sorts_of_type, so a sort sent to
      // a compound type contributes every sort inside it.
      val trans_polys = Primitive.FlatMap((x:TyCo) => x.toPolysort.apply_morphism(mo).sorts_of_type, sortlist)
      // ap_morphism_numop returns a NumOp; filterType keeps only results that are Op, the same for
      // poplist below.
      val trans_ops = oplist.map(_.ap_morphism_numop(mo)).filterType[Op]
      val trans_pops = poplist.map(_.ap_morphism_numop(mo)).filterType[Op]
      val trans_vars = varlist.map(_.ap_morphism_xov(mo))
      val trans_procs = proclist.map(_.ap_morphism(mo))
      // distinct merges symbols the morphism sends to the same image; procedures are not
      // deduplicated.
      SigConstrs.mksignature(trans_polys.distinct,trans_ops.distinct,trans_procs,trans_vars.distinct,trans_pops.distinct) }
  }

trait MorphismFctGen{ self:Gen =>
    def induction_axiom(spvars:List[Xov]):Seq = {
      GenerateConditions.generate_induction_axiom(this,spvars)
      GenerateConditions.generate_induction_axiom(this,spvars) }

    //maps the gen constraint; if that fails, maps the induction axiom instead
    def apply_mapping_gen(mappi:Mapping,gspec:Spec,avars:List[Xov]):Lemmagoal = {
      val spvars = gspec.specvars

      // The mapped constraint is built only if every gen sort maps to polysorts and every
      // constructor to plain operations; map_sort_to_sortlist and map_op_to_oplist throw
      // otherwise, which selects the second alternative.
      Basicfuns.orl(()=>{
        val new_gensortlist = Primitive.FlatMap((so:Type) => mappi.map_sort_to_sortlist(so), gensortlist).distinct
        val genfct_mapop = ((fc:NumOp) => mappi.map_op_to_oplist(fc,spvars,avars))
        val new_genfctconst = Primitive.FlatMap(genfct_mapop, genconstlist:::genfctlist).distinct
        // Numerals are put with the constants, and the free flag is copied unchanged.
        val (newconsts,newfcts) = new_genfctconst.partition(e => e.constp || e.numeralp)
        Gengoal(GenConstrs.mkgen(new_gensortlist,newconsts,newfcts,freep))},
        ()=>{
          // The axiom is generated under the unmapped specification's signature, since the gen
          // constraint is stated in that signature.
          val indax = GlobalSig.withCurrentSig(gspec.specsignature)( () =>
               induction_axiom(spvars))
          val mindax = indax.apply_mapping_axiom(mappi,spvars,avars).head //only the first mapped axiom is used
          Seqgoal(mindax)
        })}  
  }

trait MorphismFctLemmabase{ self:Lemmabase =>
    def apply_mapping_lemmabase(mappi:Mapping,gspec:Spec,avars:List[Xov]):Lemmabase = {
      // A lemma whose mapping throws is dropped, while one that maps to several sequents yields
      // several lemmas.
      val new_lems = Primitive.FlatMap((linfo:Lemmainfo0) => 
                               Basicfuns.orl(()=>linfo.apply_mapping_lemmainfo(mappi,gspec,avars),()=>Nil), thelemmas)
      val extralb = extralemmabase
      val new_extralb = extralb.apply_mapping(mappi,gspec.specvars,avars)
      copy(thelemmas = new_lems, extralemmabase = new_extralb)}  

    def apply_morphism(morph:Morphism):Lemmabase = {
      val new_lems = thelemmas.map(linfo => linfo.apply_morphism(morph))
      val extralb = extralemmabase
      val new_extralb = extralb.apply_morphism(morph)
      copy(thelemmas = new_lems, extralemmabase = new_extralb)}  
  }

trait MorphismFctExtralemmabase{ self:Extralemmabase =>
    def apply_morphism(morph:Morphism):Extralemmabase = 
  	// Lists recurse into each element, heuristic info translates its three operation lists and
  	// removes duplicates, and any other variant is returned unchanged; the fourth Specheuinfo slot
  	// is always rebuilt as 0.
  	if(extralemmabaselistp) Extralemmabaselist(extralemmabaselist.map(_.apply_morphism(morph)))
  	else if(specheuinfop){
  		val (prds,sfcts,cfcts,intdummy) = (prdslot, sizeslot, constrslot, 0) 
  		val (prdmorph,sfcmorph,cfcmorph) =
                    (prds.map(_.ap_morphism_op(morph)).distinct, sfcts.map(_.ap_morphism_op(morph)).distinct,
                     cfcts.map(_.ap_morphism_numop(morph)).distinct)
  		Specheuinfo(prdmorph,sfcmorph,cfcmorph,intdummy) }
  	else this
    
        def apply_mapping(mappi:Mapping,spvars:List[Xov],avars:List[Xov]):Extralemmabase = 
  	if(extralemmabaselistp) Extralemmabaselist(extralemmabaselist.map(_.apply_mapping(mappi,spvars,avars)))
  	else if(specheuinfop){
  		val (prds,sfcts,cfcts,intdummy) = (prdslot, sizeslot, constrslot, 0) 
  		// Each operation goes through get_op_of_mapres, so it must map to exactly one operation
  		// with no program.
  		val (prdmappi,sfcmappi,cfcmappi) =
  		  (Primitive.mapremove(((x:Op) => MorphismFct.get_op_of_mapres(x.toInstOp.apply_mapping(mappi,spvars,avars))), prds).distinct,	
  		   Primitive.mapremove(((x:Op) => MorphismFct.get_op_of_mapres(x.toInstOp.apply_mapping(mappi,spvars,avars))), sfcts).distinct,
  		   Primitive.mapremove(((x:NumOp) => MorphismFct.get_op_of_mapres(x.toInstOp.apply_mapping(mappi,spvars,avars))), cfcts).distinct)
  		Specheuinfo(prdmappi,sfcmappi,cfcmappi,intdummy) }
  	else this
  }

trait MorphismFctLemmainfo{ self:Lemmainfo0 =>
    def apply_morphism(morph:Morphism):Lemmainfo0 = {
      val trans_goal = lemmagoal match {
        case Seqgoal(goalseq) =>
          val trans_goalseq = goalseq.apply_morphism(morph)
          set_thelemma(trans_goalseq)
        case Declarationgoal(goalpre,goaldecl) =>
          val trans_goalpre = goalpre.apply_morphism(morph)
          val trans_goaldecl = goaldecl.apply_morphism(morph)
          set_thedecllemma(trans_goalpre,trans_goaldecl)
        case Gengoal(goalgen) =>
          val trans_goalgen = goalgen.apply_morphism(morph)
          set_thegenlemma(trans_goalgen)
        case Noethgoal(goalnoeth) =>
          // A Noetherian goal holds a single operation, so it is translated with ap_morphism_op.
          val trans_goalnoeth = goalnoeth.ap_morphism_op(morph)
          set_thenoethlemma(trans_goalnoeth)
        // Goals without content need no translation.
        case Nogoalseq | Nogoaldecl | Nogoalgen | Nogoalnoeth => this } 
      trans_goal }

    //sets the mapped sequent and drops the features it no longer qualifies for
    def set_lemma_remfeatures_if_necessary(msq:Seq):Lemmainfo0 = {
      val extrali = simpfeatures
      // The sequent is tested as a simp rule only when some feature is a simplifier feature;
      // otherwise simp, rew and weak are all false.
      val anysimps=extrali.exists(kiv.simplifier.SeqWithFeatures.allsimpfeatures.contains(_))

      val (simp,rew,weak,_) = if(anysimps) msq.good_as_simp_rule else (false,false,false,Nil)
      // If the mapped sequent is no longer a simp rule, every simplifier feature is removed.
      val extrali1b = if(anysimps && ! simp)
	  Primitive.detdifference(extrali,kiv.simplifier.SeqWithFeatures.allsimpfeatures) else extrali
	val extrali1a = if(!extrali1b.contains("ws") && !extrali1b.contains("lws") || weak) extrali1b	
	  else Primitive.detdifference(extrali,List("ws","lws")) //weak: weak simplify
	/**
	 * The as, las, ss and lss features survive only when the sequent still qualifies as a rewrite
	 * rule.
	 */
	val extrali1 = if(!extrali1a.contains("ss") && !extrali1a.contains("lss") &&
			    !extrali1a.contains("as") && !extrali1a.contains("las") || !rew) extrali1a
	  else Primitive.detdifference(extrali1a,List("as","las","ss","lss")) //rew: rewrite

	/**
	 * The forward, cut and elim checks below are independent of the simp test: a pair of features
	 * is kept when the list has neither of them or the sequent still qualifies, e.g. a list with
	 * "varelim" whose mapped sequent fails good_as_elim_rule loses both "elim" and "varelim".
	 */
	val extrali2 = if(!extrali1.contains("forward") && !extrali1.contains("localforward")
			    || msq.good_as_forward_rule) extrali1
	  else Primitive.detdifference(extrali1,List("localforward","forward"))
      val extrali3 = if(!extrali2.contains("cut") && !extrali2.contains("localcut")
			    || msq.good_as_cut_rule) extrali2
	  else Primitive.detdifference(extrali2,List("localcut","cut"))
      val extrali4 = if(!extrali3.contains("elim") && !extrali3.contains("varelim")
			    || msq.good_as_elim_rule) extrali3
			else Primitive.detdifference(extrali3,List("elim","varelim"))
				  
      val mlinfo = set_thelemma(msq).setSimpfeatures(extrali4)
      mlinfo}

    def apply_mapping_lemmainfo(mappi:Mapping,gspec:Spec,avars:List[Xov]):List[Lemmainfo0] = {
      val result = lemmagoal match {
        case Seqgoal(goalseq) => 
          
          // Mapping one axiom can yield several sequents.
          val msqs = goalseq.apply_mapping_axiom(mappi,gspec.specvars,avars)
          val mlinfos = msqs.map(msq => set_lemma_remfeatures_if_necessary(msq)) //for each of these, check which features remain

          val len = msqs.length
          // A single result keeps the lemma name; with several, the n-th gets "-M" and a two-digit
          // number, so "foo" with three results gives foo-M01, foo-M02, foo-M03, while n of 10 or
          // more gets no padding.
          if(1 == len) mlinfos
          else
            Primitive.Map2((mlinfo:Lemmainfo0,n:Int) => mlinfo.copy(lemmaname = StringFct.concat(lemmaname::"-M"::(if(n < 10) "0" else "")::
             StringFct.princ_num_to_string(n)::Nil)),mlinfos,List.range(1,len + 1))
        
        case Declarationgoal(goalpre,goaldecl) => 
         // The declaration goal maps the procedure declaration together with its precondition.
         val traproc = goaldecl.apply_mapping_procdecl(goalpre,mappi,gspec,avars)
         copy(lemmagoal = traproc)::Nil

        case Gengoal(goalgen) =>  
         // This may become a Seqgoal when the constraint itself cannot be mapped.
         val mapgen = goalgen.apply_mapping_gen(mappi,gspec,avars)
         copy(lemmagoal = mapgen)::Nil

        case Noethgoal(goalnoeth)  => 
         val mapnoeth = goalnoeth.apply_mapping_prd(mappi,gspec,avars)
         copy(lemmagoal = mapnoeth) :: Nil

        case Nogoalseq | Nogoaldecl | Nogoalgen | Nogoalnoeth =>
         this :: Nil}
      result} }

trait MorphismFctMapping{ self:Mapping =>
    def is_idmapped_sort(so:Type):Boolean =
      // The first alternative that does not fail decides: a sort map is identity only when it maps
      // to exactly this sort with true restriction and equality, a renaming only when it renames
      // to the same sort, and a sort with neither is identity-mapped.
      Basicfuns.orl(()=>{
        val sm = Primitive.find((smap:Symmap) => smap.sortmapp && so == smap.sort, symmaplist)
        sm.maptypelist == so :: Nil && sm.restrexpr == GlobalSig.true_op && sm.eqexpr == GlobalSig.true_op },
        ()=>{
          val sr = Primitive.find((sren:Symren) => sren.sortrenp && so == sren.sort, symrenlist)
          sr.rentype == so },
        ()=> true)

    def map_sort_to_sortlist(polysort:Type):List[Type] =
      // Matching is on the type constructor; an unmapped sort maps to itself, and a map with a
      // restriction, an equality or a non-polysort target fails.
      symmaplist.find(smap => smap.sortmapp && polysort.tyco == smap.sort) match {
        case Some(sm) =>
          if(sm.maptypelist.forall(_.polysortp) && sm.restrexpr == GlobalSig.true_op && sm.eqexpr == GlobalSig.true_op)
            sm.maptypelist
          else throw Basicfuns.fail
        case None =>
          symrenlist.find(sren => sren.sortrenp && polysort.tyco == sren.sort) match {
            case Some(sr) =>
              if(sr.rentype.polysortp) sr.rentype :: Nil
              else throw Basicfuns.fail
            case None => polysort :: Nil
          }
      }

    def map_op_to_oplist(fc:NumOp,gvars:List[Xov],avars:List[Xov]):List[NumOp] = {
      val res = fc.toInstOp.apply_mapping(this,gvars,avars)
      // The operation must map to Skip and only instantiated operations, whose raw operations are
      // returned.
      if(Skip == res._1 && res._2.forall(_.instopp)) res._2.map(_.rawop)
      else throw Basicfuns.fail }
  }

object MorphismFct {

  /** the operation a mapping result consists of: no program and one operation, else fail */
  def get_op_of_mapres(mapres: (kiv.expr.PExpr, List[Expr])): Op = mapres match {
    // Exactly one image is required, an InstOp wrapping an Op; a program other than Skip or
    // several images fail.
    case (prog, List(InstOp(op: Op, _))) if prog == Skip => op
    case _ => throw Basicfuns.fail
  }

  def apply_morphism_datasortdefs(dsds: List[Datasortdef], morph: Morphism): List[Datasortdef] =
    // The structure is kept and each symbol is translated; the set operations are nested three
    // levels deep, so each level is mapped in turn.
    dsds.map(d => Datasortdef(d.polysort.ap_morphism(morph), d.constructordeflist.map(_.apply_morphism(morph)),
                              d.datasortcomment, d.all_setops_datasortsetdef.map(_.map(_.map(_.ap_morphism_op(morph))))))

  def apply_morphism_extaxioms(extaxs: List[Option[(String, Seq)]], morph: Morphism): List[Option[(String, Seq)]] =
    // Names are kept and None entries stay None.
    extaxs.map(_.map { case (name, ax) => (name, ax.ap_morphism(morph)) })

  /**
   * The data sort definitions under a mapping: the sort must be mapped to one sort, every
   * constructor, selector and test to one operation (else the mapping fails).
   */
  def apply_mapping_datasortdefs(dsds: List[Datasortdef], mapp: Mapping, spvars: List[Xov], avars: List[Xov]): List[Datasortdef] = {
    def mapop(op: NumOp): NumOp = get_op_of_mapres(op.toInstOp.apply_mapping(mapp, spvars, avars))
    dsds.map(d => {
      // A data sort may only map to a single type.
      val polysort = d.polysort.apply_mapping(mapp) match {
        case List(t) => t
        case _ => throw Basicfuns.fail
      }
      val cdefs = d.constructordeflist.map(c =>
        Constructordef(mapop(c.constructorop), c.selectorlist.flatMap(_.apply_mapping(mapp, spvars, avars)),
                       c.constructorcomment, c.optconstructorprd.map { case (p, com) => (get_op_of_mapres(p.toInstOp.apply_mapping(mapp, spvars, avars)), com) }))
      Datasortdef(polysort, cdefs, d.datasortcomment,
                  d.all_setops_datasortsetdef.map(_.map(_.map(o => get_op_of_mapres(o.toInstOp.apply_mapping(mapp, spvars, avars))))))
    })
  }

  /**
   * The extensionality axioms under a mapping: an axiom of a sort that the mapping maps (to other
   * types, with a restriction or an equality) no longer holds as it is and is dropped.
   */
  def apply_mapping_extaxioms(extaxs: List[Option[(String, Seq)]], sortmap: Map[TyCo, MappedSort]): List[Option[(String, Seq)]] =
    // filter turns a Some into None rather than removing it, so the list keeps its length; e.g. an
    // axiom with a variable of a sort present in sortmap becomes None, while one using only
    // unmapped sorts is kept.
    extaxs.map(_.filter { case (_, ax) =>
      ax.allvars.forall(v => v.typ.sorts_of_type.forall(so => !sortmap.contains(so)))
    })
}
