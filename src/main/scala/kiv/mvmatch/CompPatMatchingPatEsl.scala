/*
 * Compiles an exception-specification-list pattern. An Eslmv binds the entire list. A PatEsl1
 * first compares lengths, so a three-element pattern fails on a two-element list, then matches
 * each specification in order while threading the matcher.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.expr.ExceptionSpecification
import kiv.util.Basicfuns
import Basicfuns._

import CompPatMatching._

//Exception specification lists (es)
trait CompPatMatchingPatEsl { self : PatEsl =>
  def comp_patmatch : (List[ExceptionSpecification],MVMatch) => MVMatch =
     this match {
       case eslmv: Eslmv => 
         (cobj : List[ExceptionSpecification], matcher : MVMatch) => 
           add_eslmatch_to_patmatch(matcher, eslmv, cobj)
       case PatEsl1(patexcspecs) => 
         val len = patexcspecs.length
         val cmatchmv_excs = patexcspecs map (_.comp_patmatch)
         (cobj : List[ExceptionSpecification], matcher : MVMatch) =>
           if (len == cobj.length) 
             reduce_matchfs_list(cmatchmv_excs, cobj, matcher)
           else fail
     }

}
