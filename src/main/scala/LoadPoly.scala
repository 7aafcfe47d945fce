/*
 * Builds the development graph of one project twice, once with Create.create_devgraph from the
 * project directory and once by loading it, and reports where the two disagree. Spec names found
 * on only one side go to stderr. For each name found on both sides, the two specs are compared; if
 * they are unequal, their factors are paired by position and firstdiff narrows one differing pair
 * down. A final line says whether every shared spec was equal.
 */
import jkiv.{GlobalProperties, KIVSystem}

import kiv.fileio.file
import kiv.project.{Create, DevgraphFct}
import kiv.util.{Basicfuns, GlobalOptions, Primitive}

object LoadPoly {
	import Basicfuns._

	/** The innermost differing parts of two values: descends into the first differing field while
	 * both are products of the same class (case classes, lists, tuples). */
	def firstdiff(a : Any, b : Any) : (Any, Any) = (a, b) match {
		case (p : Product, q : Product) if p.getClass == q.getClass && p.productArity == q.productArity =>
			p.productIterator.zip(q.productIterator).find(pa => pa._1 != pa._2) match {
				case Some((x, y)) => firstdiff(x, y)
				// All fields compare equal here, so the pair itself counts as the innermost
				// difference.
				case None => (a, b)
			}
		case _ => (a, b)
	}
	def main(args : Array[String]) : Unit = {

		GlobalOptions.kivv11 = true
		GlobalOptions.expert = true

		val kivhome = "/home/kiv/v11/projects"

		GlobalOptions.set_kiv_projects_directory(kivhome)
		GlobalProperties.initStatic(GlobalOptions.expert)

		val t : Thread = new Thread(new KIVSystem(Thread.currentThread()))
		t.start()

		val projectdir = "/home/kiv/v11/projects/verifythis2022/Multiset"
		file.cd(projectdir)
		val createddvg = Create.create_devgraph(projectdir)._2
		println("Devgraph created")
		val loadeddvg = DevgraphFct.load_devgraph_til_ok()

		val createdspecnames = createddvg.devspeclist map (_.specname)
		val loadedspecnames = loadeddvg.devspeclist map (_.specname)
		val diff1 = Primitive.detdifference(createdspecnames, loadedspecnames)
		val diff2 = Primitive.detdifference(loadedspecnames, createdspecnames)
		if(diff1.nonEmpty) {
			System.err.println("Specs created, but not already present:")
			System.err.println(diff1.mkString(","))
		}
		if(diff2.nonEmpty) {
			System.err.println("Specs loaded, but not created:")
			System.err.println(diff2.mkString(","))
		}

		val both = Primitive.detintersection(createdspecnames, loadedspecnames)
		var allok = true
		both.foreach(spn => {
			val loadedsp = loadeddvg.get_spec_dvg(spn)
			val createdsp = createddvg.get_spec_dvg(spn)
			if(loadedsp != createdsp) {
				allok = false
				println(spn + " are different")

				// collect the differing factor pairs with their positions
				val lfactors = loadedsp.factors
				val sfactors = createdsp.factors
				// zip stops at the shorter factor list, so extra factors on one side are never
				// paired or reported.
				var pas = lfactors.zip(sfactors)
				var i = 1
				var d : List[(Int, (Any, Any))] = Nil
				while(pas.nonEmpty) {
					val pa = pas.head
					// d is built by prepending, so its head is the last differing position. For
					// example, differences at factors 2 and 5 give d = List((5, ...), (2, ...)),
					// and firstdiff starts from factor 5.
					if(pa._1 != pa._2) d = (i, pa) :: d
					pas = pas.tail
					i = i + 1
				}
				val innermostdiff = if(d.nonEmpty) firstdiff(d.head._2._1, d.head._2._2) else null
				val zz = 1
			}
		})
		if(allok) {
			// The count of shared specs only changes the wording of the message.
			if(both.length == 1) println("Done (one equal)")
			else println("Done (all equal)")
		} else println("Done")

		System.exit(0)
	}
}
