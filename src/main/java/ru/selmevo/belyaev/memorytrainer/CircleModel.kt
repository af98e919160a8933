package ru.selmevo.belyaev.memorytrainer

/**
 * One circle of a level: its centre, radius, the number it hides, its colour, and whether it can
 * still be tapped.
 */
class CircleModel {
    var x = 0f
    var y = 0f
    var radius = 0f
    var number = 0
    var color = ""
    var isActive = false
}
