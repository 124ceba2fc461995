-- An example game script: requires the four plugins, calls every function they register and
-- prints every event it receives.

local function show(event)
  local fields = {}
  for key, value in pairs(event) do
    if type(value) == "table" then value = "{" .. table.concat(value, ",") .. "}" end
    fields[#fields + 1] = key .. "=" .. tostring(value)
  end
  table.sort(fields)
  print("event " .. tostring(event.name) .. ": " .. table.concat(fields, " "))
end

Runtime:addEventListener("notification", show)

local agora = require "plugin.agora"
print("agora.init() -> " .. tostring(agora.init()))
agora.showRewardVideo(show, false, "reward")
print("agora.showRewardVideo(show, 1, 'reward') -> ", pcall(agora.showRewardVideo, show, 1, "reward"))

local firebase = require "plugin.firebase"
-- The listener gets the link that opened the game; then its uid is fetched, with a sign-in.
firebase.init(function(event)
  show(event)
  firebase.fetchDynamicLink(show)
end)
firebase.logEvent("level_start", '{"level":3,"mode":"classic"}')
firebase.setUserProperty("player_type", "casual")
firebase.setCurrentScreen("lobby", "menu")
firebase.fetchConfig(function(event)
  show(event)
  print("getConfigDouble('speed') -> " .. firebase.getConfigDouble("speed"))
  print("getConfigLong('daily_coins') -> " .. firebase.getConfigLong("daily_coins"))
  print("getConfigBoolean('sale') -> " .. tostring(firebase.getConfigBoolean("sale")))
  print("getConfigString('greeting') -> " .. firebase.getConfigString("greeting"))
end)
firebase.createDynamicLink("player42", show)
firebase.scheduleNotification("Your daily bonus is waiting", "BingoDice", 20, 0)

local facebook = require "plugin.facebook"
facebook.init()
facebook.setLog("level_complete", '{"level":3,"score":1200}')
local shownAgain = false
facebook.show(function(event)
  show(event)
  if not shownAgain then
    shownAgain = true
    facebook.showData()
  end
end)

local socket = require "plugin.socket"
socket.create("ws://127.0.0.1", tonumber(os.getenv("socket.port")) or 8765, function(event)
  show(event)
  if event.type == "onOpen" then
    socket.send("[72,105]")
  elseif event.type == "onMessage" then
    socket.close()
  elseif event.type == "onClose" then
    socket.destroy()
  end
end)
