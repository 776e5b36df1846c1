/* Stand-in for the SiTef vendor's native library libgsurf_rsa.so, which MainActivity loads before
 * configuring CliSiTef. The CliSiTef stand-in needs nothing from it, so it exports nothing. */
