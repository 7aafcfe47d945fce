package kiv.tl

import kiv.util.KivType

/******************************************************************/
/* Interface Boolbot                                              */
/******************************************************************/
/* unknown := be not empty, but we don't know exactly, whether the chop is done;
   true    := continuation can be empty chop is done already (by, e.g.  el11)
   false   := chop cannot be complete yet
*/
   case class Boolbot(boolbot_int:Int) extends KivType
   {
   // Tests use eq, so only the three companion instances count. A fresh Boolbot(1) equals truebot
   // under case-class ==, but none of these three tests holds for it.
   def trup = (this eq Boolbot.truebot)
   def falp =  (this eq Boolbot.falsebot)
   def unkp =  (this eq Boolbot.unknownbot)
   /* lazy bot operations */
   def andbot(y : =>Boolbot) = if (falp) Boolbot.falsebot else { val z=y; if (z.falp) Boolbot.falsebot else if (trup && z.trup) Boolbot.truebot else Boolbot.unknownbot }
   def orbot(y : =>Boolbot) = if (trup) Boolbot.truebot else { val z=y;  if (z.trup) Boolbot.truebot else if (falp && z.falp) Boolbot.falsebot else Boolbot.unknownbot }
   def notbot = if (falp) Boolbot.truebot else if (trup) Boolbot.falsebot else Boolbot.unknownbot
   // The argument is evaluated only when this is not unknown. Two equal definite values stay as
   // they are, and any mismatch gives unknown.
   def chsbot (y: =>Boolbot) =  if (unkp) Boolbot.unknownbot else if (this eq y) this else Boolbot.unknownbot
   // False dominates. The result is unknown only if both sides are unknown, otherwise it is true.
   // For example, truebot joined with unknownbot gives truebot.
   def joinfbot(y : =>Boolbot) =  if (falp) Boolbot.falsebot else { val z=y; if (falp ||z.falp) Boolbot.falsebot else if (unkp && z.unkp) Boolbot.unknownbot else Boolbot.truebot }
   }

   object Boolbot
   {
   val truebot = Boolbot(1)
   val falsebot = Boolbot(-1)
   val unknownbot = Boolbot(0)
   }
