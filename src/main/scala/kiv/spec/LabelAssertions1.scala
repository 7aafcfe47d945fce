/*
 * Supplies a four-field loader that rebuilds a LabelAssertions2 from specification name,
 * procedure, label and assertions.
 */
package kiv.spec

import kiv.prog._
import kiv.util._

object LabelAssertions1 {
   def convertLoad() : (Int, Array[Any] => Any) = (4, (fields : Array[Any]) => {
         val speccn = fields(0).asInstanceOf[String]
         var optproccn = fields(1).asInstanceOf[Option[Proc]]

         // A None procedure aborts loading with a Fileerror naming the specification.
         if(optproccn.nonEmpty)
            LabelAssertions2(speccn, optproccn.get, fields(2).asInstanceOf[String], fields(3).asInstanceOf[List[Assertion]])
         else
            throw Fileerror(List("Cannot load LabelAssertions with empty proc from " + speccn))
   })
}
