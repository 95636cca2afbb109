// Stand-in for the transport runtime's scheduling config that the event task's constructor takes.
package config

class ServiceConfig
