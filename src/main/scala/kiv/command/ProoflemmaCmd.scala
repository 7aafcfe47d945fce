/****************************************************************************/
/* main part of proof lemma heuristic                                       */
/****************************************************************************/

package kiv.command

import kiv.heuristic.HeuristicSwitch
import kiv.rule._
import kiv.kivstate._
import kiv.util.Basicfuns._
import kiv.printer.Prettyprint._
import kiv.proof._

/**
 * Interactive commands that apply a picked node of the current proof tree as a proof lemma or as a
 * VD induction hypothesis. Each sets a backtrack point and then runs through HeuristicSwitch.
 */
trait ProoflemmaCmdDevinfo { this: Devinfo =>	/* ALL methods of that file belong here, ACHTUNG,*/
    def devinput_apply_proof_lemma_arg(id : Int, treepath : Treepath): Devinfo = {
       val unit_info = get_unitinfo
       val sysinfo = unit_info.unitinfosysinfo
       val seq = unit_info.unitinfoseq
       val goalinfo = this.devinfogoalinfo
       val to_use = treepath.thetreepath
       // The node must come from the window showing the current proof, so a node picked in another
       // tree window is refused with a warning.
       if (!(sysinfo.current_proofp && id == sysinfo.treewindow))
         print_warning_fail("You can only use nodes from the current proof.")
       val spath = this.devinfoctreepath.thetreepath
       val ctree = this.devinfoctree
       val ptree = ctree.tree_select(Treepath(to_use))
       // Refused when pl_is_reachable links the current goal at spath with the picked node, since
       // the error says this would be a cyclic argument.
       if (Prooflemma.pl_is_reachable(ctree,spath,ptree,to_use))
         print_error_fail("Using this node would result in a cyclic argument!")

       val rarg = Intsarg(to_use)

       val c_tree = unit_info.unitinfoctree
       val seq_info = unit_info.unitinfoseqinfo
       val a_base = unit_info.unitinfobase
       // Only a system in Goalstate may apply the lemma; otherwise it fails before any backtrack
       // point is set.
       if(!sysinfo.sysstate.isInstanceOf[Goalstate]) fail

       // Records the current tree, sequent infos and lemma base as a backtrack point, and the new
       // system info goes into the Devinfo handed to the heuristic.
       val sysinfo1 = sysinfo.set_a_backtrackpoint(c_tree,seq_info,a_base)

       HeuristicSwitch.heu_switch("apply proof lemma", Some(rarg), None, "Interactive", seq, goalinfo,
            set_devinfosysinfo(sysinfo1))
    }
    /**
     * Menu entry without a node argument; it only prints a warning explaining how to select a
     * node.
     */
    def devinput_apply_proof_lemma : Devinfo = {
      print_warning_anyfail(
        lformat("""To use a node as proof lemma, select the node in~%~
                                 the current tree and choose 'Apply as Proof Lemma'~%~
                                 from the tree's Operations menu.""")
      )
    }


    /**
     * Follows the same steps as devinput_apply_proof_lemma_arg but has no cycle check. The VD
     * induction test runs on the Devinfo that already holds the backtrack point, and its result is
     * passed on to the heuristic.
     */
    def devinput_apply_vdinduction_arg(id : Int, treepath : Treepath) : Devinfo = {
	val unit_info = get_unitinfo
	val sysinfo = unit_info.unitinfosysinfo
	val seq = unit_info.unitinfoseq
	val goalinfo = this.devinfogoalinfo
	val to_use = treepath.thetreepath
		
	if (!(sysinfo.current_proofp && id == sysinfo.treewindow))
		print_warning_fail("You can only use nodes from the current proof.")
		
	val rarg = Intsarg(to_use)
		
 	val c_tree = unit_info.unitinfoctree
 	val seq_info = unit_info.unitinfoseqinfo
 	val a_base = unit_info.unitinfobase
 	if(!sysinfo.sysstate.isInstanceOf[Goalstate]) fail
 	val sysinfo1 = sysinfo.set_a_backtrackpoint(c_tree,seq_info,a_base)
 	val devinfo1 = set_devinfosysinfo(sysinfo1)

 	val testres = VDInduction.apply_vdinduction_test_arg(seq, goalinfo, devinfo1, rarg)
 	// A notestres result means induction does not apply to the selected node, so the command stops
 	// with a warning.
 	if (testres.notestresp)
 		print_warning_fail("Cannot apply induction for the selected node.")
		
	HeuristicSwitch.heu_switch("apply VD induction", Some(rarg), Some(testres), "Interactive", seq, goalinfo, devinfo1)
    }
    
    
   def devinput_apply_vdinduction : Devinfo = {
   	print_warning_anyfail(
   		lformat("""To apply a node as VD induction hypothesis, select the node in~%~
                                 the current tree and choose 'Apply as VD induction'~%~
                                 from the tree's Operations menu.""")
   	)
   }
}
