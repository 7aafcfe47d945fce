/*
 * Collects lemma data from every instance lemmabase in a list by applying one accessor to each
 * entry and concatenating the results in list order. The two search methods walk the list head
 * first and recurse on the tail. That recursion is the alternative handed to orl, and an empty
 * list throws Basicfuns.fail. The heuristic info is folded left to right through an accumulator
 * that starts from the empty value.
 */
package kiv.spec

import kiv.instantiation.Instlist
import kiv.lemmabase.{Instlemmabase, InstlemmabaseList, Lemmagoal, Lemmainfo0, Extralemmabase}
import kiv.lemmabase.InstlemmabaseList._
import kiv.lemmabase.LemmainfoList._
import kiv.proof.Seq
import kiv.util.{Primitive, Basicfuns}

trait SpecFctInstlemmabaseList { self : InstlemmabaseList =>

    /**
     * Results follow the order of the instance lemmabases, and within each base the order of
     * thelemmas. Repeats are not removed here.
     */
    def lemmas_from_baselist = Primitive.FlatMap((x: Instlemmabase) => x.instlbbase.thelemmas, instlemmabaselist)
	def recdefs_from_baselist = Primitive.FlatMap((x: Instlemmabase) => x.instlbrecdefs, instlemmabaselist)
	def lemmagoals_from_baselist = Primitive.FlatMap((x: Instlemmabase) => x.instlbbase.thelemmagoals, instlemmabaselist)

    // Each goal is tagged with spec_name, the instance name and the lemma name, so any goal can be
    // traced back to where it came from.
    def eps_lemmagoals_from_baselist(spec_name:String) :  List[(Lemmagoal, (String, String, String))] =
      Primitive.FlatMap((x: Instlemmabase) => x.instlbbase.eps_lemmagoals_from_base(spec_name, x.instlbname),
                        instlemmabaselist)

	def seqlinfos_from_baselist = Primitive.FlatMap((x: Instlemmabase) => x.instlbbase.theseqlemmas, instlemmabaselist)
	def decllinfos_from_baselist = Primitive.FlatMap((x: Instlemmabase) => x.instlbbase.thedecllemmas, instlemmabaselist)
    def noethlinfos_from_baselist = Primitive.FlatMap((x: Instlemmabase) => x.instlbbase.thenoethlemmas, instlemmabaselist)
    def lprds_from_baselist = Primitive.FlatMap((x: Instlemmabase) => x.instlbbase.get_lprds_from_base, instlemmabaselist)
    // Pairs each generator lemma info with the name of the instance lemmabase that holds it.
    // gens_from_baselist returns the generators of the same lemmas without names.
    def genlinfos_from_baselist : List[(String, Lemmainfo0)]=
      Primitive.FlatMap((x: Instlemmabase) => x.instlbbase.thegenlemmas.map(linfo => (x.instlbname, linfo)),
                        instlemmabaselist)
    def gens_from_baselist : List[Gen]=
      Primitive.FlatMap((x: Instlemmabase) => x.instlbbase.thegenlemmas.map(_.thegenlemma), instlemmabaselist)

    // Keeps only sequent lemmas that are weak rewrite or equivalence sequents.
    // remove_if_empty_rewrite_equiv_rules tests this list for emptiness.
    def rewrite_equiv_rules_from_baselist =
      Primitive.FlatMap((x: Instlemmabase) => x.instlbbase.theseqlemmas, instlemmabaselist)
        .filter(x => x.thelemma.is_weak_rewrite_seq || x.thelemma.is_equiv_seq)
	
	/**
	 * Returns (instance name, lemma name) for the first instance lemmabase, in list order, whose
	 * sequent lemmas find_lemma matches against seq. The tail search is the alternative given to
	 * orl, so an earlier instance beats a later one holding the same lemma. When no instance
	 * matches, the recursion reaches the empty list and throws Basicfuns.fail.
	 */
	def find_speclemma_instance(seq : Seq) : (String, String) =
      if (instlemmabaselist.isEmpty) throw Basicfuns.fail
      else Basicfuns.orl(()=>{
        val lems = instlemmabaselist.head.instlbbase.theseqlemmas
    	val linfo = lems.find_lemma(seq)
		(instlemmabaselist.head.instlbname, linfo.lemmaname)
      }, () => instlemmabaselist.tail.find_speclemma_instance(seq))
	
    // Same search as find_speclemma_instance, but also returns the whole lemma info and the
    // instantiation list from find_lemma_inst.
    def find_speclemma_instance_inst(seq : Seq) : (String, Lemmainfo0, Instlist) =
      if (instlemmabaselist.isEmpty) throw Basicfuns.fail
      else Basicfuns.orl(()=>{
        val lems = instlemmabaselist.head.instlbbase.theseqlemmas
    	val (linfo, inst) = lems.find_lemma_inst(seq)
		(instlemmabaselist.head.instlbname, linfo, inst)
      }, () => instlemmabaselist.tail.find_speclemma_instance_inst(seq))

    // Hiding is decided per instance. get_hiddens_for_specbase yields hide and hidden from
    // specname, the instance name and hiddensimprules. simprules_from_base then keeps a simprule
    // only when hide differs from whether its name is in hidden.
    def simprules_from_baselist(specname:String, hiddensimprules:List[List[String]]) =
      Primitive.FlatMap((x: Instlemmabase) => {
        val (hide, hidden) = SpecFct.get_hiddens_for_specbase(specname, x.instlbname, hiddensimprules)
        x.instlbbase.simprules_from_base(hide, hidden)
      }, instlemmabaselist)

    def forwardrules_from_baselist =
      Primitive.FlatMap((x: Instlemmabase) => x.instlbbase.forwardrules_from_base, instlemmabaselist)

    def cutrules_from_baselist =
      Primitive.FlatMap((x: Instlemmabase) => x.instlbbase.cutrules_from_base, instlemmabaselist)

    // When sub_or_intp is true, a lemma is kept only if its simp features contain all of features.
    // When false, sharing at least one feature is enough.
    def featurelinfos_from_baselist(features:List[String], sub_or_intp:Boolean) : List[Lemmainfo0]=
      Primitive.FlatMap((x: Instlemmabase) => x.instlbbase.featurelinfos_from_base(features, sub_or_intp),
                        instlemmabaselist)

    def prds_from_baselist = Primitive.FlatMap((x: Instlemmabase) => x.instlbbase.get_prds, instlemmabaselist)

    def sizefcts_from_baselist = Primitive.FlatMap((x: Instlemmabase) => x.instlbbase.get_sizefcts, instlemmabaselist)

    // Each base's heuristic info is joined with the accumulator by union_specheuinfo, and the
    // result is passed on to the tail. The empty list returns the accumulator. Example: bases A
    // then B with start E give B joined with (A joined with E).
    def specheuinfo_from_baselist_h(spechinfo:Extralemmabase):Extralemmabase =
      if (instlemmabaselist.isEmpty) spechinfo
      else {
        val base = instlemmabaselist.head.instlbbase
        val nspechinfo = base.get_specheuinfo
        val aspechinfo = nspechinfo.union_specheuinfo(spechinfo)
        instlemmabaselist.tail.specheuinfo_from_baselist_h(aspechinfo)
      }
    // Starts the fold from the empty heuristic info.
    def specheuinfo_from_baselist = instlemmabaselist.specheuinfo_from_baselist_h(Extralemmabase.empty_specheuinfo)
}
