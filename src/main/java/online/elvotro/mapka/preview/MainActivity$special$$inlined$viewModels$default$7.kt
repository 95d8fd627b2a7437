package online.elvotro.mapka.preview
