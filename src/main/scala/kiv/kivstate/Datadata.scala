package kiv.kivstate

import kiv.util.KivType

/**
 * The unit specific data of Datas: Dataempty for specifications, Datamodule for modules.
 */
abstract class Datadata extends KivType
