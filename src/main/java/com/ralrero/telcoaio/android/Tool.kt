/*
 * The app's shared types: the tools in list order, the main tabs, one request and one saved result.
 */
package com.ralrero.telcoaio.android

import androidx.annotation.StringRes

enum class Tool(@StringRes val title: Int, @StringRes val detail: Int, @StringRes val inputLabel: Int, val example: String) {
    DNS(R.string.tool_dns, R.string.tool_dns_detail, R.string.input_domain, "example.com"),
    REVERSE(R.string.tool_reverse, R.string.tool_reverse_detail, R.string.input_ip, "93.184.216.34"),
    DNS_BENCHMARK(R.string.tool_dns_benchmark, R.string.tool_dns_benchmark_detail, R.string.input_domain, "example.com"),
    WHOIS(R.string.tool_whois, R.string.tool_whois_detail, R.string.input_domain_ip, "example.com"),
    SUBNET(R.string.tool_subnet, R.string.tool_subnet_detail, R.string.input_cidr, "192.168.1.10/24"),
    PUBLIC_IP(R.string.tool_public_ip, R.string.tool_public_ip_detail, R.string.input_none, ""),
    IPV6(R.string.tool_ipv6, R.string.tool_ipv6_detail, R.string.input_none, ""),
    HTTP(R.string.tool_http, R.string.tool_http_detail, R.string.input_url, "https://example.com"),
    TLS(R.string.tool_tls, R.string.tool_tls_detail, R.string.input_host_port, "example.com:443"),
    PING(R.string.tool_ping, R.string.tool_ping_detail, R.string.input_host, "example.com"),
    TRACEROUTE(R.string.tool_traceroute, R.string.tool_traceroute_detail, R.string.input_host, "example.com"),
    MTR(R.string.tool_mtr, R.string.tool_mtr_detail, R.string.input_host, "example.com"),
    GLOBAL_PING(R.string.tool_global_ping, R.string.tool_global_ping_detail, R.string.input_host, "example.com"),
    SPEED_TEST(R.string.tool_speed_test, R.string.tool_speed_test_detail, R.string.input_none, ""),
    PORT_SCAN(R.string.tool_port_scan, R.string.tool_port_scan_detail, R.string.input_host, "example.com"),
    SERVICE_MONITOR(R.string.tool_service_monitor, R.string.tool_service_monitor_detail, R.string.input_url, "https://example.com"),
    NETWORK_INFO(R.string.tool_network_info, R.string.tool_network_info_detail, R.string.input_none, ""),
    LAN_SCAN(R.string.tool_lan_scan, R.string.tool_lan_scan_detail, R.string.input_none, ""),
    PING_SWEEP(R.string.tool_ping_sweep, R.string.tool_ping_sweep_detail, R.string.input_cidr, "192.168.1.0/24"),
    BONJOUR(R.string.tool_bonjour, R.string.tool_bonjour_detail, R.string.input_none, ""),
    NETWORK_WATCH(R.string.tool_network_watch, R.string.tool_network_watch_detail, R.string.input_none, ""),
    WOL(R.string.tool_wol, R.string.tool_wol_detail, R.string.input_mac, "00:11:22:33:44:55"),
}

enum class Section(@StringRes val label: Int) {
    TOOLS(R.string.section_tools), HISTORY(R.string.section_history), WEB(R.string.section_web), ABOUT(R.string.section_about)
}

data class Query(
    val tool: Tool,
    val input: String,
    val type: String = "A",
    val method: String = "GET",
    val follow: Boolean = true,
    val resolver: String = "default",
    val customResolver: String = "",
)

data class SavedResult(val id: String, val time: Long, val query: Query, val result: String)
