/*
 * Starts KIV in v11 mode with expert options and a fixed projects directory, then changes through
 * a sequence of project directories. After that, the main thread runs StartKIV.startdcosi while
 * KIVSystem runs on a second thread.
 */
import jkiv.{GlobalProperties, KIVSystem}
import kiv.fileio.file
import kiv.kivstate.StartKIV
import kiv.util.{GlobalOptions, KIVDynamicVariable}

object MyMainv11 {

	def main(args : Array[String]) : Unit = {
		GlobalOptions.kivv11 = true
		val kivhome = "/home/kiv/v11/projects"
		// The v11 flag and the projects directory are set before initStatic and before the
		// ?-relative cd calls below.
		GlobalOptions.set_kiv_projects_directory(kivhome)

		KIVDynamicVariable.setMainThread

		GlobalOptions.expert = true
		GlobalProperties.initStatic(GlobalOptions.expert)

		// KIVSystem is handed the main thread, which later runs startdcosi.
		val t : Thread = new Thread(new KIVSystem(Thread.currentThread()))
		t.start()

		file.cd("?/Example-Sequential")
		file.cd("?/test/leadingstm-test")
		file.cd("?/codegen-examples/operatorstest")
		file.cd("?/lib/polybasic")
		file.cd("?/codegen-examples/choosetest")
		file.cd("?/codegen-examples/monokmaptest")
		file.cd("?/VeriCode/VeriCodeLP")
		file.cd("?/lib/separation")
		file.cd("?/lib/polybasic")
		file.cd("?/tl/CASE-STUDIES/MIRROR-all")
		file.cd("?/lib/ownership")
		file.cd("?/lib/polybasic")
		file.cd("?/refinement/Poly-IO-Automata")
		file.cd("?/tl/CASE-STUDIES/MIRROR-all")
		file.cd("?/lib/polybasic")
		file.cd("?/lib/polyseparation")
		file.cd("?/VeriCode/VeriCodeLive")
		file.cd("?/lib/polyseparation")
		file.cd("?/verifythis2022/Challenge3")
		file.cd("?/tl/CASE-STUDIES/FLIT")
		file.cd("?/lib/polybasic")
		file.cd("?/fm-elite/Exercise7")
		file.cd("?/tl/CASE-STUDIES/MIRROR-all")

		StartKIV.startdcosi
		System.exit(0)
		System.exit(0)
	}


}
