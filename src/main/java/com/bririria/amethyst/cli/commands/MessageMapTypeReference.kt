package com.bririria.amethyst.cli.commands

import com.fasterxml.jackson.core.type.TypeReference

/**
 * `TypeReference<Map<String, Any?>>` used when reading a message's JSON
 * into a map.
 */
class MessageMapTypeReference : TypeReference<Map<String, Any?>>()
