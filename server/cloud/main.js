// Cloud code of the Cene backend.

// Counts one more view of the clip whose objectId is in "id" and answers the new count.
Parse.Cloud.define('viewCounter', async (request) => {
  const clip = await new Parse.Query('Clip').get(request.params.id, { useMasterKey: true });
  clip.increment('viewCounter');
  await clip.save(null, { useMasterKey: true });
  return clip.get('viewCounter');
});
