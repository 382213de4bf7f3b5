/*
 * Lists network generations, including UNKNOWN and the intermediate plus-generations.
 */
package network

enum class NetworkGeneration {
    UNKNOWN, TWO_G, TWO_G_P, THREE_G, THREE_G_P, FOUR_G
}
