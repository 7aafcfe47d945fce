/*
 * Starts interactive KIV in expert mode after changing into a project directory. A flag chooses
 * between two thread layouts. When the flag is set, the engine runs KIVMain on a separately
 * started thread with a large stack, and KIVSystem runs on the main thread. Otherwise KIVSystem
 * gets a new thread, and the main thread runs StartKIV.startdcosi.
 */
import jkiv.{GlobalProperties, KIVSystem}
import kiv.fileio.file
import kiv.kivstate.StartKIV
import kiv.util.{GlobalOptions, KIVDynamicVariable}

object MyMain {

	def main(args : Array[String]) : Unit = {

		KIVDynamicVariable.setMainThread

		GlobalOptions.expert = true
		// initStatic receives the expert flag assigned just above, so that assignment has to come
		// first.
		GlobalProperties.initStatic(GlobalOptions.expert)

		// The cd calls run one after another; the last one, into ?/flashix-simple/ConcurrentPOSIX,
		// is the final directory change before KIV is started below.
		file.cd("?/Example-Sequential")

		file.cd("?/test/leadingstm-test")
		file.cd("?/codegen-examples/operatorstest")
		file.cd("?/codegen-examples/choosetest")
		file.cd("?/codegen-examples/monokmaptest")
		file.cd("?/VeriCode/VeriCodeLP")
		file.cd("?/lib/separation")
		file.cd("?/refinement/Poly-IO-Automata-all")
		file.cd("?/refinement/Poly-IO-Automata")
		file.cd("?/tl/RELY-GUARANTEE/RG-totalcorrect")
		file.cd("?/tl/STARVATIONFREEDOM-THEORY/Starvation-Free")
		file.cd("?/tl/CASE-STUDIES/FLITall")
		file.cd("?/tl/CASE-STUDIES/MIRROR-all")
		file.cd("?/fmse/solutions/exercise02-solution")
		file.cd("?/btree/bintree")
		file.cd("?/codegen-examples/polyheaptest")
		file.cd("?/codegen-examples/kmaptest")
		file.cd("?/fm-elite/Exercise12")
		file.cd("?/codegen-rbtree/poly-rbtree")
		file.cd("?/codegen-examples/inline")
		file.cd("?/lib/basic")
		file.cd("?/codegen-examples/lrucache")

		file.cd("?/VeriCode/VeriCodeLive1")
		file.cd("?/codegen-examples/polyheaptest")
		file.cd("?/codegen-examples/polymutasgtest")
		file.cd("?/codegen-examples/inline")
		file.cd("?/codegen-examples/lrucache")
		file.cd("?/codegen-examples/kmaptest")
		file.cd("?/codegen-examples/polystealtest")
		file.cd("?/VeriCode/VeriCodeLive1")
		file.cd("?/rbtree/poly-rbtree")
		file.cd("?/fmse/exercises/exercise08a")
		file.cd("?/VeriCode/VeriCodeLive")
		file.cd("?/VeriCode/VeriCodeLive2")
		file.cd("?/codegen-examples/polyfsarraytest")
		file.cd("?/VeriCode/VeriCodeLive")
		file.cd("?/codegen-examples/polystealtest")
		file.cd("?/lib/polybasic")
		file.cd("?/lib/polyseparation")

		file.cd("?/VeriCode/VeriCodeLive")
		file.cd("?/codegen-rbtree/poly-rbtree")
		file.cd("?/codegen-examples/polystealtest")
		file.cd("?/lib/polybasic")
		file.cd("?/codegen-rbtree/poly-rbtree")
		file.cd("?/codegen-examples/polystealtest")
		file.cd("?/codegen-rbtree/rbtree")
		file.cd("?/test/acitest")
		file.cd("?/lib/polyownership")
		file.cd("?/VeriCode/VeriCodeLive")
		file.cd("?/tl/RELY-GUARANTEE/RG-totalcorrect")
		file.cd("?/tl/STARVATIONFREEDOM-THEORY/Starvation-Free")
		file.cd("?/btree/bintree")
		file.cd("?/test/exceptions/binsearch")
		file.cd("?/test/exceptions/exercise10")
		file.cd("?/test/praktikum/Exercise8-poly-solution")
		file.cd("?/test/leadingstm-test")
		file.cd("?/verifythis2021/Challenge3")
		file.cd("?/btree/btree")
		file.cd("?/fmse/exercises/exercise10")
		file.cd("?/lib/polybasic")
		file.cd("?/codegen-rbtree/poly-rbtree")
		file.cd("?/fm-elite/Exercise9")
		file.cd("?/verifythis2023/Challenge1")
		file.cd("?/verifythis2023/Challenge3")
		file.cd("?/lib/separation")
		file.cd("?/codegen-examples/bintreetest")
		file.cd("?/lib/ownership")
		file.cd("?/test/praktikum/Exercise4-solutions")
		file.cd("?/verifythis2022/Challenge3")


		file.cd("?/codegen-flashix/afs")
		file.cd("?/tl/CASE-STUDIES/FLIT")
		file.cd("?/codegen-flashix/posix")
		file.cd("?/codegen-flashix/ebm-vol")
		file.cd("?/codegen-flashix/persistence-io")
		file.cd("?/tl/CASE-STUDIES/FLIT")
		file.cd("?/lib/polybasic")
		file.cd("?/verifythis2023/Challenge3")

		file.cd("?/codegen-flashix/aubifs")

		file.cd("?/flashix-simple/WearLeveling")
		file.cd("?/flashix-simple/ConcurrentPOSIX")



		val revertKIVAndGUIThread = true

		if (revertKIVAndGUIThread) {
			// KIV runs in its own thread, the GUI in the current one; its stack holds the recursion
			// along deep terms (e.g. the rule tests after a long forward run)
			val kivThread : Thread = new Thread(null, new KIVMain(), "engine", 64L << 20)
			// In this branch KIVSystem is given the engine thread, whereas the else branch gives
			// it the main thread.
			val gui : KIVSystem = new KIVSystem(kivThread)

			// The engine is started before gui.run(). That is a direct call, not start(), so
			// KIVSystem executes on the main thread itself rather than on a new one.
			kivThread.start()
			gui.run()
		} else {
			// KIVSystem runs on its own new thread and is told about the main thread, which then
			// runs StartKIV.startdcosi.
			val t : Thread = new Thread(new KIVSystem(Thread.currentThread()))
			t.start()

			StartKIV.startdcosi
		}

		// Once the branch above returns, System.exit ends the JVM, including any KIV or GUI thread
		// still running.
		System.exit(0)
	}
}

class KIVMain extends Runnable {

	override def run() : Unit = {
		// Runs start_ncosi with an empty list, initial set, loading of the last file turned off
		// and silent set.
		StartKIV.start_ncosi(List(), initial = true, loadlastfile = false, silent = true)
	}
}
