/*
 * Compiles an exception-handler-list pattern into a matcher closure. A list metavariable binds the
 * whole handler list unchanged. A fixed pattern list matches only lists of the same length,
 * handler by handler from left to right, threading one matcher.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.prog.ExceptionHandler
import kiv.util.Basicfuns
import Basicfuns._

import CompPatMatching._

//Exception Handler Lists (ehl)

trait CompPatMatchingPatEhl { self : PatEhl =>
  def comp_patmatch : (List[ExceptionHandler],MVMatch) => MVMatch =
     this match {
       case ehlmv: Ehlmv => 
         (cobj : List[ExceptionHandler], matcher : MVMatch) => 
           add_ehlmatch_to_patmatch(matcher, ehlmv, cobj)
       case PatEhl1(pathandlers) => 
         val len = pathandlers.length
         val cmatchmv_excs = pathandlers map (_.comp_patmatch)
         (cobj : List[ExceptionHandler], matcher : MVMatch) =>
           if (len == cobj.length) 
             reduce_matchfs_list(cmatchmv_excs, cobj, matcher)
           else fail
     }

}
