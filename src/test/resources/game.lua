-- The tests' game script: keeps the events that listener gets in events, and the notifications.
events = {}
function listener(event)
  events[#events + 1] = event
end
notifications = {}
Runtime:addEventListener("notification", function(event)
  notifications[#notifications + 1] = event
end)
