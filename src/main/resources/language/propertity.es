aboutscreen.cmd.back Atrás
aboutscreen.field.name Nombre
aboutscreen.field.version Versión
aboutscreen.softwarename Cliente DVR
aboutscreen.title Acerca de
aboutscreen.version 1.0.0
adddeviceform.cmd.back Atrás
adddeviceform.cmd.save Guardar
adddeviceform.error.deviceexist Ya hay un equipo con esta dirección y este puerto en la lista.
adddeviceform.error.emptyip Escriba la dirección del equipo.
adddeviceform.error.emptyname Escriba un nombre de equipo.
adddeviceform.error.emptyport El puerto estaba vacío y ahora es 
adddeviceform.error.emptyusernameorpwd Escriba el usuario y la contraseña.
adddeviceform.error.invalidip La dirección contiene caracteres no permitidos.
adddeviceform.error.invalidname El nombre del equipo debe ocupar una sola línea.
adddeviceform.error.invalidport El puerto debe estar entre 1 y 65535; se ha restablecido a 8000.
adddeviceform.field.deviceip Dirección
adddeviceform.field.devicename Nombre del equipo
adddeviceform.field.devicepassword Contraseña
adddeviceform.field.deviceport Puerto
adddeviceform.field.deviceusername Usuario
adddeviceform.field.iap Red
adddeviceform.title Añadir equipo
adddeviceform.warning.adddevicefail No se pudo guardar el equipo.
adddeviceform.warning.adddevicesuccess El equipo se ha añadido.
adddeviceform.warning.devicemax La lista de equipos está llena. Número máximo de equipos: 
app.error Error
app.error.network.interrupt La conexión de red se ha interrumpido: no hay vídeo desde hace 20 segundos.
app.warning Aviso
browsescreen.cmd.back Atrás
browsescreen.cmd.beginptz Iniciar PTZ
browsescreen.cmd.down Abajo
browsescreen.cmd.enlarge Ampliar
browsescreen.cmd.left Izquierda
browsescreen.cmd.normal Tamaño normal
browsescreen.cmd.preset Posición predefinida
browsescreen.cmd.right Derecha
browsescreen.cmd.stopptz Detener PTZ
browsescreen.cmd.up Arriba
browsescreen.cmd.zoomin Acercar
browsescreen.cmd.zoomout Alejar
browsescreen.createplayer Creando el reproductor...
browsescreen.error Error: 
browsescreen.initplayer Iniciando el reproductor...
browsescreen.load Cargando...
browsescreen.startnetlistener Vigilando la red...
browsescreen.startrealplay Solicitando vídeo en directo...
browsescreen.title Vista en directo
channellist.analoychannel Canal 
channellist.cmd.browse En directo
channellist.cmd.logout Cerrar sesión
channellist.emptystr No hay canales
channellist.ipchannel Canal IP 
channellist.query.result Canales
channellist.title Lista de canales
channellist.warning.realplay Seleccione el canal que desea ver.
devicelist.cmd.add Añadir
devicelist.cmd.back Atrás
devicelist.cmd.delete Eliminar
devicelist.cmd.edit Editar
devicelist.cmd.login Iniciar sesión
devicelist.confirm.delete ¿Eliminar el equipo seleccionado?
devicelist.confirm.delete.no No
devicelist.confirm.delete.yes Sí
devicelist.emptystr No hay equipos
devicelist.error.deletedevice No se pudo eliminar el equipo.
devicelist.error.getdevice No se pudo leer la lista de equipos.
devicelist.query.result Equipos
devicelist.title Lista de equipos
devicelist.warning.delete Seleccione el equipo que desea eliminar.
devicelist.warning.edit Seleccione el equipo que desea editar.
devicelist.warning.login Seleccione el equipo al que desea conectarse.
editdeviceform.cmd.back Atrás
editdeviceform.cmd.save Guardar
editdeviceform.field.deviceip Dirección
editdeviceform.field.devicename Nombre del equipo
editdeviceform.field.devicepassword Contraseña
editdeviceform.field.deviceport Puerto
editdeviceform.field.deviceusername Usuario
editdeviceform.field.iap Red
editdeviceform.title Editar equipo
editdeviceform.warning.editdevicefail No se pudieron guardar los cambios.
editdeviceform.warning.editdevicesuccess El equipo se ha guardado.
login.error.fail Error al iniciar sesión
login.error.getconfig No se pudieron leer los canales
login.gauge.content Iniciando sesión, espere...
login.gauge.title Inicio de sesión
logout.gauge.content Cerrando sesión, espere...
logout.gauge.title Cierre de sesión
mainwindow.cmd.about Acerca de
mainwindow.cmd.devicelist Lista de equipos
mainwindow.cmd.exit Salir
mainwindow.cmd.help Ayuda
mainwindow.ticker Vea sus grabadores de vídeo en directo en su teléfono
mainwindow.title Cliente DVR
presetform.cmd.cancel Cancelar
presetform.cmd.confirm Aceptar
presetform.field.presetpos Posición (1-999)
presetform.invalidpresetpos Escriba una posición entre 1 y 999.
presetform.title Posición predefinida
sdk.error.init No se pudo iniciar el módulo de red.
sdk.error.settime No se pudo ajustar el tiempo de espera de la conexión.
