/*
 * Sets up KIV in expert mode with its KIVSystem on a second thread, builds path lists from the
 * flashix component names and hands the codegen-flashix paths to Devinfo.FixProjects before
 * exiting.
 */
import jkiv.{GlobalProperties, KIVSystem}
import kiv.util.{GlobalOptions, KIVDynamicVariable}

object FixFlashix {

	def main(args : Array[String]) : Unit = {
		KIVDynamicVariable.setMainThread

		GlobalOptions.expert = true
		GlobalProperties.initStatic(GlobalOptions.expert)

		val t : Thread = new Thread(new KIVSystem(Thread.currentThread()))
		t.start()

		val flprojects = List("concurrency/mutex", "concurrency/condition", "common", "mtd", "ubi-io", "ubi", "rbtree", "ebm-vol", "persistence-io", "wbuf", "binheap",
			"persistence", "btree", "gjournal", "afs", "aubifs", "cache", "locking", "posix")

		val oldflashixprojects = flprojects.map(x => s"?/flashix/$x")
		val flashixprojects = flprojects.map(x => s"?/flashix-new/$x")
		// drop(4) leaves out concurrency/mutex, concurrency/condition, common and mtd, so this
		// list starts at ?/codegen-flashix/ubi-io.
		val codegenflashixprojects = flprojects.drop(4).map(x => s"?/codegen-flashix/$x")

		kiv.kivstate.Devinfo.FixProjects(codegenflashixprojects)

		println("Finished successfullly")
		System.exit(0)

	}
}
