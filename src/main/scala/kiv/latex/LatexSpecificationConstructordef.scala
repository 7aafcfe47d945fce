/*
 * Renders one constructor of a data sort definition, with its selectors and optional test
 * predicate, and lists the symbol-comment pairs for that constructor. latex_datasortdef calls both
 * methods for each constructor of a data sort, and the comment pairs are passed up to the
 * spec-level comment lists.
 */
package kiv.latex

import kiv.spec._

import kiv.printer.Prettyprint._

import kiv.latex.LatexSym._

trait LatexSpecificationConstructordef
{  
  this : Constructordef =>

    // The order is the constructor, then its selectors in order, then the test predicate if hasprd
    // is set.
    def cdef_symcomments : List[(String, String)] = ((latex(constructorop), latex(constructorcomment))::selectorlist.map(_.sel_symcomment)) ::: (if(hasprd) List((latex(constructorprd), latex(constructorprdcomment))) else List())

  /**
   * A constructor without selectors prints like a constant with no priority; with selectors it
   * prints like a function symbol followed by its selector list and priority.
   */
  def latex_constructordef = 
    {val sels = if (selectorlist == List()) List() 
		else selectorlist
     // The symbol form chosen here decides whether operator dots are printed around the
     // constructor.
     val lsym = if (selectorlist == List()) constructorop.latex_constdef_sym
		else constructorop.latex_fctprddef_sym_prio(false)
		val lsels = sels.map(x => x.latex_selectordef)
		/**
		 * Priority text is only produced when there are selectors, because constant constructors
		 * have no operator syntax.
		 */
		val lprio = if (selectorlist == List()) ""
			    else constructorop.latex_fctprddef_prio(false)
			    // The test predicate is appended as " {\bf with} name", with its priority if one
			    // is printed.
			    val lrest = 
			      if (hasprd) lformat(" {\\bf with} ~A", constructorprd.latex_fctprddef_sym_prio(false))
			      else ""
			      // Selectors are first joined by spaces on one line.
			      val str = if (sels == List()) lformat("~A~A~A", lsym, lprio, lrest)
					else lformat("~A (~{~A~^ ~})~A~A", lsym, lsels, lprio, lrest)
					// If that line reaches 90 characters or more, it is rebuilt with each selector
					// followed by a LaTeX line break. A constructor with no selectors is never
					// split.
					if (sels != List() && str.length >= 90) lformat("~A (~{~A \\\\~%~})~A~A", lsym, lsels, lprio, lrest)
					else str }
  
}
