package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.expr._
import kiv.util.Basicfuns
import Basicfuns._

trait CompPatMatchingPatOp { self : PatOp =>
  //comp_patmatch gives a partial matching function for operator patterns. given the right
  //object, a given matcher and an operator cobj, it extends matcher such that the result is again
  //a matcher if cobj was an instance of the passed abstract syntax tree for operator patterns.
  def comp_patmatch : (Op, MVMatch) => MVMatch =
     this match {
       // An operator metavariable accepts any object that passes opp and records it in the
       // matcher.
       case opmv: Opmv =>
         (cobj, matcher) =>
           if(cobj.opp)
             add_opmatch_to_patmatch(matcher, opmv, cobj)
           else
             fail
       // A concrete operator matches only an equal operator and leaves the matcher unchanged.
       case PatOp1(rop) => (cobj, matcher) =>
           if(rop == cobj) 
             matcher
           else 
             fail
     }

}
