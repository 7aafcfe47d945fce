/*
 * Opens the popup menu for a named theorem of the current unit. If the lemma's goal is a sequent,
 * the sequent is asked which rule kinds it suits (simp, rewrite, weak, forward, cut, elim, tl),
 * and the proved state comes from the system info. Otherwise every rule flag is false.
 */
package kiv.command

import java.nio.file.Path

import kiv.fileio.file
import kiv.gui.DialogFct
import kiv.kivstate.Devinfo
import kiv.lemmabase.LemmainfoList._
import kiv.util.Basicfuns._

trait LemmaPopupDevinfo { this: Devinfo =>	/* ALL methods of that file belong here, ACHTUNG,*/

def devinput_theorem_display_popup_menu_arg(name: String) : Nothing = {
   val unit_info = get_unitinfo
   	/* Unit infos */
   val sysinfo = unit_info.unitinfosysinfo
   val a_base = unit_info.unitinfobase
   val linfo = a_base.thelemmas.get_lemma(name)
	val lgoal = linfo.lemmagoal
	val seqp = lgoal.seqgoalp
	val sequents_path : Path = file.resolveKIVPath(currentUnit.get.diruname + "/sequents.utf8").toPath
	if (seqp) {
		val aseq = lgoal.goalseq
		val (simprulep, rewriterulep, weakrulep, _) = aseq.good_as_simp_rule
		val forwardrulep = aseq.good_as_forward_rule
		val cutrulep = aseq.good_as_cut_rule
		val elimrulep = aseq.good_as_elim_rule
		val tlrulep = aseq.good_as_tl_rule
		
		DialogFct.new_dialog_theorem_popup(sequents_path, sysinfo.provedstatep,
			simprulep, rewriterulep, weakrulep,
			forwardrulep, cutrulep, elimrulep, tlrulep)
			
	} else {
		DialogFct.new_dialog_theorem_popup(sequents_path, true,
			false, false, false,
			false, false, false, false)
	}
    // Ends by failing, so the method never returns normally, as its Nothing result type requires.
    fail
}


}
