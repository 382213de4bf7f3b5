/*
 * Lists network types from second generation up to IWLAN, plus UNKNOWN.
 */
package network

enum class NetworkType {
    UNKNOWN, TWO_G, THREE_G, THREE_POINT5_G, FOUR_G, IWLAN
}
