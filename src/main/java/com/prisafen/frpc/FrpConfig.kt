package com.prisafen.frpc

/**
 * frp 配置数据类
 */
data class FrpConfig(
    val serverIp: String,
    val serverPort: Int,
    val token: String,
    val proxyName: String,
    val proxyType: String,
    val localIp: String,
    val localPort: Int,
    val remotePort: Int?,
    
    val enableTestServer: Boolean = true  // 是否启用测试服务器
)
