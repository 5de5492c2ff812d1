package ar.sylenix.myway.guardia

/**
 * Peak hours: dias 1..7 with 1 = Monday, franjas as [desde, hasta) hours.
 */
class Horario(val dias: Set<Int>, val franjas: List<IntArray>)
