/*
 * Loads the Mondex development graph, makes the signature of Mondex-refine current, then loads
 * that spec's patterns against that signature and prints the result.
 */
import jkiv.{GlobalProperties, KIVSystem}
import kiv.fileio.{Directory, file}
import kiv.signature.{DefNewSig, GlobalSig}

object MondexMain {

	def main(args : Array[String]) : Unit = {

		file.cd("?/Mondex/Mondex")

		GlobalProperties.initStatic(true)

		val t : Thread = new Thread(new KIVSystem(Thread.currentThread()))
		t.start()

		println("loading devgraph")
		val dvg = kiv.project.DevgraphFct.load_devgraph_til_ok()
		val sp = dvg.get_spec_dvg("Mondex-refine")
		// This must come first, because GlobalSig.readcurrentsig below reads the signature set
		// here.
		DefNewSig.setcurrentspecsig(sp)

		println("loading patterns")
		val res = kiv.fileio.LoadFct.load_patterns_til_ok(new Directory("?/Mondex/Mondex/specs/Mondex-refine/"), GlobalSig.readcurrentsig)
		println(res)
		System.exit(0)
	}
}
