/*
 * Declares an empty class in this package with no members.
 */
package com.prisafen.frpc

class `FrpConfig$$ExternalSyntheticBackport0`
