/*
 * Summarises a sequent's formulas. seq_stepsp reports whether any formula gives truebot and
 * whether any gives falsebot. seq_blocksp lets falsebot win over truebot, and otherwise gives
 * unknownbot.
 */
package kiv.tl

import kiv.proof._

trait HasStepsSeq { this:Seq =>

	def seq_stepsp : (Boolean,Boolean) = {
		val steps_list = (ant map (_.fma_steps_antp)) :::
				    (suc map (_.fma_steps_sucp))
		(steps_list contains Boolbot.truebot,
		 steps_list contains Boolbot.falsebot)
	}

	def seq_blocksp : Boolbot = {
		val steps_list = (ant map (_.fma_blocks_antp)) :::
				    (suc map (_.fma_blocks_sucp))

	 if(steps_list contains Boolbot.falsebot)
	 	Boolbot.falsebot
  	 else if(steps_list contains Boolbot.truebot)
	 	Boolbot.truebot
	 else	Boolbot.unknownbot
	}

}
