package R2

/** Holds whether the default network is available ([a]), as the connectivity callback last said. */
class a_2 {
    var a = false
}
